/*
 * Builds the conditions for waiting on batch jobs. It maps each job id to the statuses that count
 * as done, and holds an optional poll interval, a consumer of job detail sets, and a timeout fixed
 * at construction. Every waitFor method and setter returns this, so calls chain. The map is
 * returned directly, not copied.
 */
package net.sysaza.batch;

import java.time.Duration;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sysaza.utilities.function.NwConsumer;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class BatchJobWaitConfiguration {

    /**
     * Holds one entry per job id. A later call for the same id replaces the earlier set rather
     * than merging: waitForJobStatus("a", SUCCESS) followed by waitForJobToEnd("a") leaves the
     * five terminal statuses.
     */
    private final Map<String, Set<BatchJobStatus>> jobStatusMap = new HashMap<>();
    /**
     * Stays null until setJobContextSetConsumer is called.
     */
    private NwConsumer<Set<BatchJobDetails>> jobContextSetConsumer;
    /**
     * Stays null until setPollInterval is called.
     */
    private Duration pollInterval;

    private final Duration timeout;

    public BatchJobWaitConfiguration(final Duration timeout){
        this.timeout = timeout;
    }


    public @NonNull Map<String, Set<BatchJobStatus>> getJobStatusMap(){
        return jobStatusMap;
    }


    public BatchJobWaitConfiguration waitForJobStatus(final String jobId, final BatchJobStatus jobStatus){
        jobStatusMap.put(jobId, EnumSet.of(jobStatus));
        return this;
    }


    public BatchJobWaitConfiguration waitForJobStatus(final String jobId, final Collection<BatchJobStatus> jobStatuses){
        // EnumSet.copyOf copies the argument, so later changes to it have no effect. It throws
        // IllegalArgumentException when given an empty collection that is not itself an EnumSet.
        jobStatusMap.put(jobId, EnumSet.copyOf(jobStatuses));
        return this;
    }


    public BatchJobWaitConfiguration waitForJobStatusMap(final Map<String, BatchJobStatus> jobStatusMapToWaitFor){
        // Each entry goes through the single-status overload, giving each job a one-element set.
        jobStatusMapToWaitFor.forEach(this::waitForJobStatus);
        return this;
    }


    public BatchJobWaitConfiguration waitForJobToEnd(final String jobId){
        return waitForJobStatus(jobId, BatchJobStatus.getTerminalJobStatuses());
    }


    public BatchJobWaitConfiguration waitForJobsToEnd(final Iterable<String> jobIds){
        // Each id gets its own EnumSet copy of the terminal statuses, so changing one job's set
        // leaves the others unchanged.
        jobIds.forEach(jobId -> waitForJobStatus(jobId, BatchJobStatus.getTerminalJobStatuses()));
        return this;
    }


    public NwConsumer<Set<BatchJobDetails>> getJobContextSetConsumer(){
        return jobContextSetConsumer;
    }


    public BatchJobWaitConfiguration setJobContextSetConsumer(final NwConsumer<Set<BatchJobDetails>> jobContextSetConsumer){
        this.jobContextSetConsumer = jobContextSetConsumer;
        return this;
    }


    public Duration getPollInterval(){
        return pollInterval;
    }


    public BatchJobWaitConfiguration setPollInterval(final Duration pollInterval){
        this.pollInterval = pollInterval;
        return this;
    }


    public Duration getTimeout(){
        return timeout;
    }

}
