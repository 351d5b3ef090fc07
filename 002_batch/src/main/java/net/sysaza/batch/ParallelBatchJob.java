/*
 * Drives a batch job split into steps as a state machine keyed on the job context's status.
 * preExecute reads the status, picks the phase (set-up, one step, or finish), advances the status
 * and refreshes the heartbeat. execute then dispatches on that status to initialize, finish or the
 * claimed step. postExecute writes the outcome back. The step field carries the choice from
 * preExecute into the later calls, so execute needs preExecute to have run first, and a null step
 * marks a job-level phase.
 */
package net.sysaza.batch;

import java.time.Duration;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class ParallelBatchJob extends AbstractBatchJob {
    /**
     * Notifications go out only when the job's status is in this set; see sendNotification.
     */
    private static final Set<BatchJobStatus> SEND_NOTIFICATION_STATUSES = BatchJobStatus.getTerminalJobStatuses();
    /**
     * Heartbeat window applied on each status change; subclasses may override orphanTimeout to
     * change it.
     */
    private static final Duration DEFAULT_ORPHAN_TIMEOUT = Duration.ofMinutes(5L);
    /**
     * Set in preExecute only for the STARTED status and null during set-up and finish;
     * handleThrowable, postExecute and adoptOrphan all branch on whether it is null.
     */
    protected BatchStep step;
    /**
     * Starts as the job's NwId and is replaced by the context's unique id each time a step is
     * claimed.
     */
    private String requestId;

    protected ParallelBatchJob(@NonNull final BatchJobContext jobContext) {
        super(jobContext);
        this.requestId = jobContext.getNwId();
    }

    /**
     * Runs the set-up phase while status is PROCESSING; afterwards postExecute moves to STARTED if
     * pending steps exist, else to COMPLETED.
     */
    public abstract void initialize(@NonNull NwContext nwUserContext) throws NwException;

    /**
     * Runs once all steps are done and status is FINISHING; the default only marks the job
     * COMPLETED.
     */
    public void finish(@NonNull final NwContext nwUserContext) throws NwException {
        this.getJobContext().setStatus(BatchJobStatus.COMPLETED);
    }

    /**
     * Always false here, whereas the serial variant refreshes the job and tests for PROCESSING.
     */
    @Override
    public final boolean checkJobContext() {
        return false;
    }

    @Override
    public final boolean preExecute() throws NwException {
        BatchJobContext jobContext = this.getJobContext();
        BatchJobStatus status = jobContext.getStatus();
        BatchJobSteps jobSteps = jobContext.getJobSteps();
        // A fresh job moves to PROCESSING so that execute calls initialize.
        if (status == BatchJobStatus.PENDING) {
            jobContext.setProgress(NwMessageUtils.getLocalizedMessage("batchjobmessages", "PARALLEL_JOB_INIT_PROGRESS"));
            jobContext.setStatus(BatchJobStatus.PROCESSING);
            jobContext.updateWaitTime();
            jobContext.updateHeartbeat(this.orphanTimeout());
            return true;
        } else {
            // Claims the next step; if none is left the job moves to COMPLETING and false is
            // returned so no step runs.
            if (status == BatchJobStatus.STARTED) {
                BatchStepContext stepContext = jobContext.getNextStep();
                this.requestId = jobContext.getUniqueId();
                if (stepContext == null) {
                    jobContext.setStatus(BatchJobStatus.COMPLETING);
                } else {
                    this.handleStep(stepContext);
                }

                jobContext.updateHeartbeat(this.orphanTimeout());
                return stepContext != null;
            }

            // All steps done, so the job moves to FINISHING and execute calls finish.
            if (status == BatchJobStatus.STEPS_COMPLETED) {
                jobContext.setStatus(BatchJobStatus.FINISHING);
                jobContext.updateHeartbeat(this.orphanTimeout());
                return true;
            }

            // Rewinds the step index for any status but PROCESSING and FINISHING, and for STOPPING
            // while steps are active; e.g. STOPPING with 2 pending and 1 running sums to 3, not 0,
            // so it lands here. PROCESSING, FINISHING, or STOPPING with no step list or none
            // active, keep their status instead.
            if (status != BatchJobStatus.PROCESSING && status != BatchJobStatus.FINISHING && (status != BatchJobStatus.STOPPING || jobSteps != null && jobSteps.getStepsPending() + jobSteps.getStepsRunning() != 0)) {
                jobContext.incrementAdoptionCount();
                jobContext.updateHeartbeat(this.orphanTimeout());
                jobContext.getJobSteps().resetStepIndex();
                return true;
            } else {
                jobContext.incrementAdoptionCount();
                jobContext.setStatus(status);
                jobContext.updateHeartbeat(this.orphanTimeout());
                return true;
            }
        }
    }

    /**
     * Builds the step from the factory registered for its type; with no factory or no instance the
     * whole job is marked FAILED and an exception is thrown.
     */
    private void handleStep(BatchStepContext stepContext) throws NwException {
        BatchStepFactory stepFactory = BatchJobUtils.getStepFactory(stepContext.getType());
        this.step = stepFactory != null ? stepFactory.getStepInstance(stepContext) : null;
        if (this.step != null) {
            stepContext.setStatus(BatchJobStatus.PROCESSING);
        } else {
            BatchJobContext jobContext = this.getJobContext();
            jobContext.setStatus(BatchJobStatus.FAILED);
            jobContext.setSummary("Unknown step type " + stepContext.getType());
            throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.PARALLEL_UNKNOWN_STEP_TYPE, stepContext.getType());
        }
    }

    @Override
    public final void execute(@NonNull final NwContext nwUserContext) throws NwException {
        BatchJobContext jobContext = this.getJobContext();
        BatchJobStatus jobStatus = jobContext.getStatus();
        // For any status other than these two, this relies on the step preExecute claimed.
        if (jobStatus == BatchJobStatus.PROCESSING) {
            this.initialize(nwUserContext);
        } else if (jobStatus == BatchJobStatus.FINISHING) {
            this.finish(nwUserContext);
        } else {
            this.step.execute(nwUserContext);
        }

    }

    @Override
    public final @NonNull BatchJobContext postExecute(@NonNull BatchJobContext dbJobContext) {
        // With no step this was a set-up or finish run, so the in-memory context is returned; a
        // STOPPING status in the stored context turns a PROCESSING job into STOPPED.
        if (this.step == null) {
            BatchJobContext jobContext = this.getJobContext();
            BatchJobStatus jobStatus = jobContext.getStatus();
            if (jobStatus == BatchJobStatus.PROCESSING) {
                if (dbJobContext.getStatus() == BatchJobStatus.STOPPING) {
                    jobContext.setStatus(BatchJobStatus.STOPPED);
                } else {
                    BatchJobSteps jobSteps = jobContext.getJobSteps();
                    if (jobSteps != null && jobSteps.getStepsPending() > 0) {
                        jobContext.setStatus(BatchJobStatus.STARTED);
                    } else {
                        jobContext.setProgress(BatchJobSteps.ZERO_PROGRESS_STRING);
                        jobContext.setStatus(BatchJobStatus.COMPLETED);
                    }
                }
            }

            jobContext.updateHeartbeat(this.orphanTimeout());
            jobContext.updateRunTime();
            return jobContext;
        } else {
            // After a step run the stored context is the base; only this step's context is merged
            // in before it replaces the job's context.
            dbJobContext.updateStep(this.step.getStepContext());
            dbJobContext.updateHeartbeat(this.orphanTimeout());
            dbJobContext.updateRunTime();
            this.setJobContext(dbJobContext);
            return dbJobContext;
        }
    }

    @Override
    public final @NonNull String getRequestId() {
        return this.requestId;
    }

    @Override
    public final boolean sendNotification() {
        BatchJobContext jobContext = this.getJobContext();
        return jobContext.isNotify() && SEND_NOTIFICATION_STATUSES.contains(jobContext.getStatus());
    }

    @Override
    public void handleThrowable(@NonNull Throwable ex) {
        // Errors are charged to the held step if there is one, else to the whole job.
        if (this.step == null) {
            BatchJobContext jobContext = this.getJobContext();
            jobContext.setStatus(BatchJobStatus.FAILED);
            jobContext.addError(new FrameworkBatchJobError(ex));
        } else {
            BatchStepContext stepContext = this.step.getStepContext();
            stepContext.setStatus(BatchJobStatus.FAILED);
            stepContext.setError(new FrameworkBatchJobError(ex));
        }

    }

    @Override
    public @NonNull Duration orphanTimeout() {
        return DEFAULT_ORPHAN_TIMEOUT;
    }

    @Override
    public void adoptOrphan(@NonNull NwContext nwUserContext) throws NwException {
        BatchJobContext jobContext = this.getJobContext();
        BatchJobStatus jobStatus = jobContext.getStatus();
        if (this.step != null) {
            // The step gets the job context through the property named JobContext before adopting
            // itself.
            nwUserContext.setProperty("JobContext", jobContext);
            this.step.adoptOrphan(nwUserContext);
        } else if (jobStatus == BatchJobStatus.PROCESSING) {
            this.adoptInitialize(nwUserContext);
        } else if (jobStatus == BatchJobStatus.FINISHING) {
            this.adoptFinish(nwUserContext);
        } else if (jobStatus == BatchJobStatus.STOPPING) {
            jobContext.addError(new FrameworkBatchJobError("Batch job timed out trying to stop. Setting status to Stopped."));
            jobContext.setStatus(BatchJobStatus.STOPPED);
        } else {
            // Any other status resets the steps for adoption, recomputes progress and returns the
            // job to PROCESSING.
            BatchJobSteps jobSteps = jobContext.getJobSteps();
            jobSteps.resetForAdoption();
            jobContext.setProgress(jobSteps.progressString());
            jobContext.setStatus(BatchJobStatus.PROCESSING);
        }

    }

    public void adoptInitialize(@NonNull final NwContext nwUserContext) throws NwException {
        BatchJobUtils.defaultAdoptionAction(this.getJobContext(), null);
    }

    public void adoptFinish(@NonNull final NwContext nwUserContext) throws NwException {
        BatchJobUtils.defaultAdoptionAction(this.getJobContext(), null);
    }

    /**
     * Requires a claimed step; calling it while step is null fails.
     */
    final BatchStepContext getStepContext() {
        return this.step.getStepContext();
    }
}
