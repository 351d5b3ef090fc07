/*
 * Provides shared helpers for batch jobs: lookup of job and step factories, step id building, and
 * the default handling of orphaned jobs and steps. Factories are discovered once at class load
 * with ServiceLoader and indexed by every type each one reports, so a type without a factory looks
 * up as null.
 */
package net.sysaza.batch;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.IntStream;

import net.sysaza.utilities.NwMessageUtils;

import org.checkerframework.checker.nullness.qual.Nullable;

public final class BatchJobUtils {
    private static final String UNKNOWN = NwMessageUtils.getLocalizedMessage("batchjobmessages", "UNKNOWN");

    private BatchJobUtils() {}

    static final List<String> CREATED_DATE_DESC = List.of("-nwCreatedDate");

    private static final Map<BatchJobType, BatchJobFactory> JOB_FACTORY_MAP =
            createMap(BatchJobType.class, BatchJobFactory.class);
    private static final Map<BatchStepType, BatchStepFactory> STEP_FACTORY_MAP =
            createMap(BatchStepType.class, BatchStepFactory.class);

    /**
     * Builds an enum-keyed map; if two loaded factories report the same type, the one iterated
     * later replaces the earlier, and the result cannot be modified.
     */
    private static <T extends Enum<T>, F extends BatchFactory<T>> Map<T, F> createMap(Class<T> typeClass,
                                                                                     Class<F> factoryClass) {
        final Map<T, F> factoryMap = new EnumMap<>(typeClass);
        ServiceLoader.load(factoryClass).iterator()
                .forEachRemaining(factory -> factory.getTypes().forEach(type -> factoryMap.put(type, factory)));
        return Collections.unmodifiableMap(factoryMap);
    }

    public static @Nullable BatchJobFactory getJobFactory(BatchJobType jobType) {
        return JOB_FACTORY_MAP.get(jobType);
    }

    static @Nullable BatchStepFactory getStepFactory(BatchStepType stepType) {
        return STEP_FACTORY_MAP.get(stepType);
    }

    public static String getUniqueId(String nwId, int stepIndex) {
        // Joins id and index with a hyphen, for example abc and 3 give abc-3.
        return nwId + '-' + stepIndex;
    }

    /**
     * Always throws: a job-level orphan error when stepContext is null, otherwise a step-level one
     * that also carries the step count and status.
     */
    static void defaultAdoptionAction(BatchJobContext jobContext, BatchStepContext stepContext)
            throws NwSysBatchJobException {
        final List<BatchJobStatusHistory> statusHistoryList = jobContext.getJobStatusHistory();
        // Start is the first PROCESSING entry in the history; without one, start time and host
        // become the localized UNKNOWN text and the end search begins at index 0.
        var startIdx = IntStream.range(0, statusHistoryList.size())
                .filter(i -> statusHistoryList.get(i).getStatus() == BatchJobStatus.PROCESSING)
                .findFirst().orElse(-1);
        final BatchJobStatusHistory startStatusHistory;
        if (startIdx >= 0) {
            startStatusHistory = statusHistoryList.get(startIdx);
        } else {
            startStatusHistory = null;
            startIdx = 0;
        }
        final String startTime = startStatusHistory == null ?
                UNKNOWN : startStatusHistory.getInstant().toString();
        final String instanceId = startStatusHistory == null ? UNKNOWN : startStatusHistory.getHost();
        // End is the first entry at or after the start with a positive adoption count, so the
        // start entry can itself be the end. Example: PENDING, PROCESSING on host A at t1, then an
        // entry with adoption count 1 at t2 give start t1, host A and end t2.
        final BatchJobStatusHistory endStatusHistory = statusHistoryList.stream()
                .skip(startIdx)
                .filter(sh -> sh.getAdoptionCount() > 0)
                .findFirst()
                .orElse(null);
        final String endTime = endStatusHistory == null ? UNKNOWN : endStatusHistory.getInstant().toString();

        if (stepContext == null) {
            throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.BATCH_JOB_ORPHANED,
                    jobContext.getStatus(), jobContext.getType(), startTime, endTime, instanceId,
                    jobContext.getNwId());
        } else {
            throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.BATCH_STEP_ORPHANED,
                    stepContext.getCount(), stepContext.getStatus(), jobContext.getType(), startTime, endTime,
                    instanceId, jobContext.getNwId());
        }
    }
}
