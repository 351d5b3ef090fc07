package net.sysaza.batch;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwConsumer;

import org.apache.commons.lang3.StringUtils;
import org.awaitility.Awaitility;
import org.awaitility.core.ConditionTimeoutException;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Implementation of the BatchJobOperator interface
 *
 */
public class NwBatchJobOperator implements BatchJobOperator {

    /**
     * Only these end states can be resubmitted. Any other status makes resubmit throw, and the
     * error lists these labels.
     */
    private static final Set<BatchJobStatus> ALLOWED_RESUBMIT_STATUSES =
            EnumSet.of(BatchJobStatus.COMPLETED, BatchJobStatus.FAILED, BatchJobStatus.STOPPED);
    private static final String ALLOWED_RESUBMIT_STATUSES_STRING = ALLOWED_RESUBMIT_STATUSES.stream()
            .map(BatchJobStatus::getLabel)
            .collect(Collectors.joining(", "));

    /**
     * These statuses mean the job is not running yet. Stop sets them straight to STOPPED.
     */
    private static final Set<BatchJobStatus> WAITING_STATUSES =
            EnumSet.of(BatchJobStatus.SUBMITTED, BatchJobStatus.HOLD, BatchJobStatus.PENDING, BatchJobStatus.STEPS_COMPLETED);
    /**
     * These statuses mean steps may be running. Stop moves them to STOPPING, except for STARTED
     * with no running steps.
     */
    private static final Set<BatchJobStatus> EXECUTING_STATUSES =
            EnumSet.of(BatchJobStatus.PROCESSING, BatchJobStatus.STARTED, BatchJobStatus.FINISHING);

    /**
     * Waiting statuses come first, then executing ones, both rendered with toString. The resubmit
     * message uses getLabel instead.
     */
    static final List<String> ALLOWED_STOP_STATUSES_LIST = Stream.concat(WAITING_STATUSES.stream(), EXECUTING_STATUSES.stream())
            .map(Object::toString)
            .toList();
    private static final String ALLOWED_STOP_STATUSES_STRING = String.join(", ", ALLOWED_STOP_STATUSES_LIST);

    private final BatchJobRepository jobRepository;
    /**
     * A concurrent set lets listeners be added or removed while submit is iterating over it.
     */
    private final Set<Listener> listeners = ConcurrentHashMap.newKeySet();

    NwBatchJobOperator(BatchJobRepository jobRepository) {
        this.jobRepository = jobRepository;
    }

    public @NonNull
    String submit(@NonNull BatchJobContext jobContext) throws NwException {
        return submit(jobContext, true);
    }

    public @NonNull
    String submit(@NonNull BatchJobContext jobContext, boolean commit) throws NwException {
        return submit(jobContext, null, commit);
    }

    public @NonNull
    String submit(@NonNull BatchJobContext jobContext, CloudDatabases cloudDb) throws NwException {
        return submit(jobContext, cloudDb, true);
    }

    /**
     * The job is inserted before any listener runs. A listener that throws ends notification, but
     * the job has already been inserted.
     */
    public @NonNull String submit(
            @NonNull BatchJobContext jobContext, CloudDatabases cloudDb, boolean commit) throws NwException {
        NwContext nwContext = jobContext.getNwContext();
        String sequentialExecutionKey = jobContext.getSequentialExecutionKey();
        String jcSubmissionId = jobContext.getJobCompositionSubmissionId();

        // The context property is used only when the job has no composition submission id. An
        // empty property leaves the job as it is.
        if (StringUtils.isEmpty(jcSubmissionId)) {
            String retrievedJCSubmissionId =
                    nwContext.getProperty(String.class, "JobCompositionSubmissionId", null);
            if (StringUtils.isNotEmpty(retrievedJCSubmissionId)) {
                jobContext.setJobCompositionSubmissionId(retrievedJCSubmissionId);
            }
        }

        if (!StringUtils.isEmpty(sequentialExecutionKey)) {
            // if jobs are to be executed sequentially within the same nwContext execution with the same
            // sequentialExecutionKey, then add a dependency to the job submitted earlier with this nwContext
            // execution and sequentialExecutionKey
            String jobId = jobRepository.queryBySequentialExecutionKey(nwContext, cloudDb, sequentialExecutionKey);
            // A null id means no earlier job has this key in this execution, so the first such job
            // gets no dependency.
            if (jobId != null) {
                // add as dependency
                jobContext.addJobDependency(jobId);
            }
        }

        NwServerLogger.trace(() -> "submit jobContext: "  + jobContext);
        String jobId = jobRepository.insert(nwContext, cloudDb, jobContext, commit);

        listeners.forEach(listener -> listener.afterSubmit(jobContext, jobId));

        return jobId;
    }

    /**
     * The stored context is inserted again as SUBMITTED on the default database and always
     * committed. The returned id is whatever insert gives back.
     */
    public @NonNull
    String resubmit(@NonNull NwContext nwCtx, @NonNull String nwId) throws NwException {
        BatchJobContext jobContext = jobRepository.query(nwCtx, nwId);
        if (jobContext == null) {
            throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.OPERATOR_BAD_NWID, nwId);
        } else {
            BatchJobStatus jobStatus = jobContext.getStatus();
            if (ALLOWED_RESUBMIT_STATUSES.contains(jobStatus)) {
                jobContext.setStatus(BatchJobStatus.SUBMITTED);
                NwServerLogger.trace(() -> "resubmit jobContext: "  + jobContext);
                return jobRepository.insert(nwCtx,null, jobContext, true);
            } else {
                throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.OPERATOR_BAD_STATUS, "resubmitted", ALLOWED_RESUBMIT_STATUSES_STRING);
            }
        }
    }

    public BatchJobContext stop(@NonNull NwContext nwCtx, @NonNull String nwId) throws NwException {
        // The status check and the update both run inside the query callback, on the connection it
        // supplies. An exception thrown here propagates out of stop.
        BatchJobContext jobContext = jobRepository.query(nwCtx, nwId, (jobRepositoryConnection, jc) -> {
            BatchJobStatus jobStatus = jc.getStatus();

            // If the Job is waiting, we will directly set it to stopped and update the
            // wait time. If the Job has its steps completed we skip updating the wait time.
            if (WAITING_STATUSES.contains(jobStatus)) {
                jc.setStatus(BatchJobStatus.STOPPED);
                // A STEPS_COMPLETED job is stopped without recording wait time.
                if (jobStatus != BatchJobStatus.STEPS_COMPLETED) {
                    jc.updateWaitTime();
                }
            } else if (jobStatus == BatchJobStatus.STARTED && jc.getJobSteps().getStepsRunning() == 0) {
                // we can only determine that no threads are running for the Job in the Started status
                jc.setStatus(BatchJobStatus.STOPPED);
                // A STARTED job with zero running steps goes straight to STOPPED and gets its run
                // time recorded. With steps running it falls through to STOPPING.
                jc.updateRunTime();
            } else if (EXECUTING_STATUSES.contains(jobStatus)) {
                // If the Job Steps are executing, we set it to stopping.
                jc.setStatus(BatchJobStatus.STOPPING);
            } else {
                // If the Job is in any other status, we throw an exception.
                throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.OPERATOR_BAD_STATUS,
                        "stopped", ALLOWED_STOP_STATUSES_STRING);
            }
            NwServerLogger.trace(() -> "stop jobContext: "  + jc);
            jobRepositoryConnection.update(jc);
        });

        // Query returns null when no job has this nwId.
        if (jobContext == null) {
            throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.OPERATOR_BAD_NWID, nwId);
        }

        return jobContext;
    }

    @Override
    public BatchJobContext stop(@NonNull NwContext nwCtx, @NonNull String nwId, boolean stopDependencies) throws NwException {
        if (stopDependencies) {
            // A missing job fails here, before any other job is stopped.
            BatchJobContext jobContext = Optional.ofNullable(jobRepository.query(nwCtx, nwId))
                    .orElseThrow(() -> new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.OPERATOR_BAD_NWID, nwId));

            List<String> dependencyChain = new ArrayList<>(buildDependencyChain(nwCtx, jobContext));
            // Jobs discovered last are stopped first. For A→B→C discovery the order is C, then B.
            Collections.reverse(dependencyChain);
            for (String jobId : dependencyChain) {
                try {
                    // Only NwSysBatchJobException is logged and skipped. Other NwExceptions abort
                    // the loop and leave the remaining jobs running.
                    stop(nwCtx, jobId);
                } catch (NwSysBatchJobException e){
                    NwServerLogger.info(() -> "Could not stop dependent job " + jobId, e);
                }
            }
        }
        // The requested job is always stopped last, and its failure propagates.
        return stop(nwCtx, nwId);

    }

    /** Returns the dependency chain of a job with the independent jobs first.
     * If A depends on B and B depends on C, the order will be C -> B -> A
     *
     * @param nwCtx         the NwContext
     * @param jobContext    the BatchJobContext
     * @return a set of job IDs sorted by the dependency tree
     * @throws NwException
     */
    private LinkedHashSet<String> buildDependencyChain(NwContext nwCtx, BatchJobContext jobContext) throws NwException {
        // Every lookup gets the starting job's creation date, not the date of the job being
        // expanded.
        String nwId = jobContext.getNwId();
        String createdDateRaw = jobContext.getCreatedDateRaw();
        LinkedHashSet<String> dependencyChain = new LinkedHashSet<>();

        Deque<String> work = new ArrayDeque<>();
        work.push(nwId);

        while (!work.isEmpty()) {
            String jobId = work.pop();
            // A job is expanded only once, so a repeated id or a cycle cannot loop forever.
            if (!dependencyChain.contains(jobId)) {
                jobRepository.queryByDependencyId(nwCtx, jobId, createdDateRaw).forEach(work::push);
                // A job is added after its children are pushed, so the set keeps visit order.
                // Starting at A, where A leads to B and B leads to C, the set becomes A, B, C.
                dependencyChain.add(jobId);
            }
        }
        // The starting job is removed even if a cycle led back to it, because the caller stops it
        // separately.
        dependencyChain.remove(nwId);
        return dependencyChain;
    }

    @Override
    public BatchJobContext toggleVerboseLogging(@NonNull NwContext nwCtx, @NonNull String nwId) throws NwException {
        BatchJobContext jobContext = jobRepository.query(nwCtx, nwId, (jobRepositoryConnection, jc) -> {
            // The flag flips on every call, so two calls restore the original level.
            jc.setVerboseLogLevel(!jc.isVerboseLogLevel());
            jobRepositoryConnection.update(jc);
        });

        if (jobContext == null) {
            throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.OPERATOR_BAD_NWID, nwId);
        }
        return jobContext;
    }

    /**
     * Based on the waitConfiguration provided, fetches all jobs specified in a
     * waitConfiguration at each pollInterval, and waits for the specified job statuses for each job, before returning
     * the jobContexts of all Jobs after the specified status conditions have been met.
     * <p>
     * If the timeout set in the waitConfiguration is reached, a BatchJobWaitTimeoutException will be thrown.
     *
     * @param nwCtx           The NwContext of all jobs in the waitConfiguration.
     * @param cloudDb         The CloudDatabase to be used for query all jobs. All jobs in the
     *                        waitConfiguration will be queried from the same CloudDatabase i.e. in the JobHandler scenario,
     *                        use the parentJobContext.getCloudDb() of the JobHandler in which this method is called.
     * @param waitConfiguration The BatchJobWaitConfiguration specifying all Jobs and their wait configurations.
     * @return A Set of BatchJobContext of all jobs in the waitConfiguration, after their wait conditions set have been met.
     */
    public @NonNull Set<BatchJobContext> waitForJobs(
            @NonNull NwContext nwCtx,
            CloudDatabases cloudDb,
            @NonNull BatchJobWaitConfiguration waitConfiguration) {
        Objects.requireNonNull(nwCtx, "nwCtx cannot be null");
        Objects.requireNonNull(waitConfiguration, "waitConfiguration cannot be null");

        Map<String, Set<BatchJobStatus>> jobStatusMap = waitConfiguration.getJobStatusMap();
        // An empty map is rejected because waiting for no jobs has no condition to meet.
        NwDebugUtils.requireNonEmpty(jobStatusMap, "waitConfiguration has no jobs to wait for");
        jobStatusMap.forEach((jobId, jobStatusSet) -> {
            NwDebugUtils.requireNonEmpty(jobId, "jobId cannot be null or empty");
            NwDebugUtils.requireNonEmpty(jobStatusSet, "jobStatusSet cannot be null or empty");
        });

        // These config values are in seconds, while timeoutMax is in hours. With the defaults the
        // poll interval must be 2–60 s inclusive.
        Duration pollIntervalDefault = Duration.ofSeconds(ConfigProperties.getProperty(Integer.class, "WaitForBatchJobPollInterval", 5));
        Duration pollInterval = Optional.ofNullable(waitConfiguration.getPollInterval()).orElse(pollIntervalDefault);
        Duration pollIntervalMin = Duration.ofSeconds(ConfigProperties.getProperty(Integer.class, "WaitForBatchJobPollIntervalMin", 2));
        Duration pollIntervalMax = Duration.ofSeconds(ConfigProperties.getProperty(Integer.class, "WaitForBatchJobPollIntervalMax", 60));
        if ((pollInterval.compareTo(pollIntervalMin)) < 0
                || (pollInterval.compareTo(pollIntervalMax)) > 0) {
            throw new IllegalArgumentException(
                    String.format("pollInterval of %s is outside range of min %s, max %s", pollInterval, pollIntervalMin, pollIntervalMax));
        }

        Duration timeout = waitConfiguration.getTimeout();
        if (timeout == null) {
            throw new IllegalArgumentException("No timeout was provided in the waitConfiguration");
        }
        Duration timeoutMax = Duration.ofHours(ConfigProperties.getProperty(Integer.class, "WaitForBatchJobTimeoutMax", 12));
        // The timeout must be strictly longer than one poll. With a 5 s interval, 5 s is rejected
        // and 6 s is accepted, up to 12 h.
        if ((timeout.compareTo(pollInterval) <= 0) || (timeout.compareTo(timeoutMax)) > 0) {
            throw new IllegalArgumentException(
                    String.format("timeout of %s must be greater than pollInterval %s, and no greater than timeoutMax %s", timeout, pollInterval, timeoutMax));
        }

        NwConsumer<Set<BatchJobDetails>> jobDetailsSetConsumer = waitConfiguration.getJobContextSetConsumer();

        Set<String> jobIds = jobStatusMap.keySet();
        Set<BatchJobContext> jobContexts = new HashSet<>();

        try {
            Awaitility.await()
                    .pollInterval(pollInterval)
                    .timeout(timeout)
                    .until(
                            () -> {
                                // The set is cleared on every poll so it holds only the latest
                                // snapshot. The timeout report and the return value both use it.
                                jobContexts.clear();
                                jobContexts.addAll(jobRepository.query(nwCtx, cloudDb, jobIds));
                                // The consumer receives every poll's snapshot, not just the final
                                // one.
                                if (jobDetailsSetConsumer != null) {
                                    jobDetailsSetConsumer.accept(jobContexts.stream()
                                            .map(BatchJobContext::toBatchJobDetails)
                                            .collect(Collectors.toSet()));
                                }
                                return jobContexts.stream().allMatch(
                                        jobContext -> jobStatusMap.get(jobContext.getNwId()).contains(jobContext.getStatus()));
                            });

        } catch (ConditionTimeoutException conditionTimeoutException) {
            // Details come from the last completed poll before the timeout.
            Set<BatchJobDetails> jobDetailsSet = jobContexts.stream().map(BatchJobContext::toBatchJobDetails).collect(Collectors.toSet());
            String jobDetailsString = jobContexts.stream()
                    .map(jc ->
                            String.format("JobId: %s, Expected Status: %s, Actual Status: %s",
                                    jc.getNwId(), Arrays.toString(jobStatusMap.get(jc.getNwId()).toArray()), jc.getStatus()))
                    .collect(Collectors.joining("}, {", "{", "}"));
            throw new BatchJobWaitTimeoutException(
                    jobDetailsSet,
                    conditionTimeoutException,
                    BatchJobWaitTimeoutException.ErrorCode.BATCH_JOB_WAIT_TIMEOUT,
                    timeout,
                    jobDetailsString);
        }
        // Every returned job was in one of its expected statuses at the last poll.
        return jobContexts;
    }

    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }
}
