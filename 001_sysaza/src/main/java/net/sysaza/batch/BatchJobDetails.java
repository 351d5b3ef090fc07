package net.sysaza.batch;

/**
 * The details of one batch job as waitForJobs and its timeout report them: identity, summary,
 * progress, status and the times it was submitted, started running and completed.
 */
public class BatchJobDetails {

    private String jobId;
    private String jobType;
    private String summary;
    private String progress;
    private String status;
    private String jobSubmitted;
    private String jobRunning;
    private String jobCompleted;
    private boolean error;
    private boolean complete;
    private String errorMessage;


    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getJobSubmitted() {
        return jobSubmitted;
    }

    public void setJobSubmitted(String jobSubmitted) {
        this.jobSubmitted = jobSubmitted;
    }

    public String getJobRunning() {
        return jobRunning;
    }

    public void setJobRunning(String jobRunning) {
        this.jobRunning = jobRunning;
    }

    public String getJobCompleted() {
        return jobCompleted;
    }

    public void setJobCompleted(String jobCompleted) {
        this.jobCompleted = jobCompleted;
    }

    /**
     * True when the job ended in a failure status.
     */
    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * True once the job has reached a terminal status.
     */
    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
