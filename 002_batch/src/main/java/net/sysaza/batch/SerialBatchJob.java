/*
 * Runs a batch job as one unit of work with no steps, keeping its status and heartbeat current
 * around each run. A job manager taken from the batch runtime refreshes the job before each status
 * check and sets the orphan timeout.
 */
package net.sysaza.batch;

import java.time.Duration;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class SerialBatchJob extends AbstractBatchJob {
    /**
     * Fetched when the job is built; used to refresh the job and to size the orphan timeout.
     */
    private BatchJobManager jobManager = BatchRuntime.getServices().getManager();

    protected SerialBatchJob(@NonNull final BatchJobContext jobContext) {
        super(jobContext);
    }

    @Override
    public final boolean checkJobContext() {
        // The manager refreshes the job first, so the status is read after that update; only
        // PROCESSING lets the job continue.
        this.jobManager.updateJob(this);
        return this.getJobContext().getStatus() == BatchJobStatus.PROCESSING;
    }

    @Override
    public final boolean preExecute() {
        BatchJobContext jobContext = this.getJobContext();
        BatchJobStatus status = jobContext.getStatus();
        if (status == BatchJobStatus.PENDING) {
            jobContext.setStatus(BatchJobStatus.PROCESSING);
            jobContext.updateWaitTime();
        } else {
            // Any status but PENDING counts as an adoption, and the status is kept.
            jobContext.incrementAdoptionCount();
            jobContext.setStatus(status);
        }

        jobContext.updateHeartbeat(this.orphanTimeout());
        return true;
    }

    @Override
    public final @NonNull BatchJobContext postExecute(@NonNull BatchJobContext dbJobContext) {
        BatchJobContext jobContext = this.getJobContext();
        jobContext.updateHeartbeat(this.orphanTimeout());
        jobContext.updateRunTime();
        return jobContext;
    }

    @Override
    public final @NonNull String getRequestId() {
        return this.getJobContext().getNwId();
    }

    @Override
    public boolean sendNotification() {
        return this.getJobContext().isNotify();
    }

    @Override
    public void handleThrowable(@NonNull Throwable ex) {
        BatchJobContext jobContext = this.getJobContext();
        jobContext.addError(new FrameworkBatchJobError(ex));
        jobContext.setStatus(BatchJobStatus.FAILED);
    }

    @Override
    public @NonNull Duration orphanTimeout() {
        // Twelve manager delay periods counted in seconds; a delay of 10 gives 120 seconds.
        return Duration.ofSeconds(this.jobManager.getDelay() * 12L);
    }

    @Override
    public void adoptOrphan(@NonNull final NwContext nwUserContext) throws NwException {
        BatchJobUtils.defaultAdoptionAction(this.getJobContext(), null);
    }
}
