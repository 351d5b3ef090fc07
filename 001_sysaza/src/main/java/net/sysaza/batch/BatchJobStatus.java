/*
 * Lists the statuses of a batch job, each with a display label. valueOfLabel turns a label back
 * into a constant through a static map. Static helpers return fixed groupings: terminal success,
 * terminal failure, all terminal, waiting, hold, running and runnable.
 */
package net.sysaza.batch;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.utilities.data.NwDataEnumValueOf;

import org.apache.commons.collections4.SetUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public enum BatchJobStatus {

    SUBMITTED("Submitted"),
    HOLD("Hold"),
    PENDING("Pending"),

    PROCESSING("Processing"),
    SUCCESS("Success"),
    FAILED("Failed"),
    STOPPING("Stopping"),
    STOPPED("Stopped"),
    WARNING("Warning"),

    STARTED("Started"),
    COMPLETING("Completing"),

    STEPS_COMPLETED("Steps Completed"),
    FINISHING("Finishing"),
    COMPLETED("Completed");




    private final String label;


    /**
     * A map of the label value to the corresponding BatchJobStatus
     */
    private static final Map<String, BatchJobStatus> LABEL_MAP;

    static{
        // toUnmodifiableMap throws on duplicate keys, so every label must be unique or class
        // initialization fails.
        LABEL_MAP = Arrays.stream(BatchJobStatus.values()).collect(Collectors.toUnmodifiableMap(BatchJobStatus::getLabel, status -> status));
    }


    @NwDataEnumValueOf
    public static @NonNull BatchJobStatus valueOfLabel(@NonNull final String label){
        // The match is exact and case-sensitive. "Steps Completed" finds STEPS_COMPLETED, while
        // "STEPS_COMPLETED" or "steps completed" throws IllegalArgumentException.
        final BatchJobStatus jobStatus = LABEL_MAP.get(label);
        if(jobStatus == null){
            throw new IllegalArgumentException(String.format("No BatchJobStatus constant with label '%s' exists", label));
        }
        return jobStatus;
    }


    BatchJobStatus(final String label){
        this.label = label;
    }


    public @NonNull String getLabel(){
        return label;
    }


    @Override
    public @NonNull String toString(){
        // Returns the label, so string concatenation shows "Steps Completed" rather than the
        // constant name.
        return label;
    }


    /**
     * Success covers SUCCESS, COMPLETED and WARNING, so WARNING counts as a successful end.
     * Failure covers FAILED and STOPPED.
     */
    private static final Set<BatchJobStatus> SUCCESS_STATUSES = EnumSet.of(SUCCESS, COMPLETED, WARNING);
    private static final Set<BatchJobStatus> FAILURE_STATUSES = EnumSet.of(FAILED, STOPPED);


    public static @NonNull Set<BatchJobStatus> getTerminalJobStatuses(){
        // SetUtils.union returns an unmodifiable view over the two sets, five statuses in total.
        // BatchJobEvent reads this while its own constants are being built.
        return SetUtils.union(SUCCESS_STATUSES, FAILURE_STATUSES);
    }


    public static @NonNull Set<BatchJobStatus> getTerminalSuccessStatuses(){
        return SUCCESS_STATUSES;
    }


    public static @NonNull Set<BatchJobStatus> getTerminalFailureStatuses(){
        return FAILURE_STATUSES;
    }


    public static @NonNull Set<BatchJobStatus> getWaitingStatuses(){
        // SUBMITTED is waiting but not runnable. Runnable is exactly this set minus SUBMITTED,
        // three of these four.
        return EnumSet.of(SUBMITTED, PENDING, STARTED, STEPS_COMPLETED);
    }


    public static @NonNull Set<BatchJobStatus> getHoldStatuses(){
        // HOLD belongs to no other grouping.
        return EnumSet.of(HOLD);
    }


    public static @NonNull Set<BatchJobStatus> getRunningStatuses(){
        // STOPPING and COMPLETING are still running, not terminal. Only STOPPED and COMPLETED end
        // a job.
        return EnumSet.of(PROCESSING, STOPPING, COMPLETING, FINISHING);
    }


    public static @NonNull Set<BatchJobStatus> getRunnableStatuses(){
        return EnumSet.of(PENDING, STARTED, STEPS_COMPLETED);
    }

}
