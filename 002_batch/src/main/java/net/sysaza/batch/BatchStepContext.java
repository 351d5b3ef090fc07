/*
 * Holds the persisted state of one batch step: count, type, status, summary, the host and server
 * that last set the status, and optional typed parameters and error. The data layer reads and
 * writes the NwDataField fields; the typed parameters and error are not annotated, so preSerialize
 * turns them into Documents before writing and postDeserialize turns them back after reading.
 * Rebuilding picks its classes through the step factory registered for the stored step type.
 */
package net.sysaza.batch;

import java.util.Objects;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public final class BatchStepContext {
    static final String COUNT_KEY = "Count";
    static final String STEP_TYPE_KEY = "StepType";
    static final String STEP_STATUS_KEY = "StepStatus";
    static final String STEP_SUMMARY_KEY = "StepSummary";
    static final String STEP_HOST_KEY = "StepHost";
    static final String STEP_SERVER_NAME_KEY = "StepServerName";

    @NwDataField(key = COUNT_KEY)
    private int count;

    @NwDataField(key = STEP_TYPE_KEY, required = true)
    private BatchStepType stepType;
    @NwDataField(key = STEP_STATUS_KEY, required = true)
    private BatchJobStatus stepStatus;
    @NwDataField(key = STEP_SUMMARY_KEY)
    private String stepSummary;

    @NwDataField(key = STEP_HOST_KEY)
    private String host;
    @NwDataField(key = STEP_SERVER_NAME_KEY)
    private String serverName;

    @NwDataField(key = "StepDetails")
    private Document details;

    /**
     * Stored only through details; not itself a mapped field.
     */
    private BatchStepParameters stepParameters;

    @NwDataField(key = "StepError")
    private Document error;
    /**
     * Stored only through error; see preSerialize and postDeserialize.
     */
    private BatchJobError stepError;

    public BatchStepContext() {
    }

    @NwDataPreSerialization
    @SuppressWarnings("unused")
    private void preSerialize() throws NwException {
        // Null typed objects write null documents, so a cleared parameter or error does not leave
        // an old document to be stored.
        details = stepParameters != null ? NwDataUtils.objectToDocument(stepParameters) : null;
        error = stepError != null ? NwDataUtils.objectToDocument(stepError) : null;
    }

    @NwDataPostDeserialization
    @SuppressWarnings("unused")
    private void postDeserialize() throws NwException {
        if (details != null) {
            // A factory without a parameters class leaves stored details unconverted and the
            // parameters null.
            final var stepParametersClass = BatchJobUtils.getStepFactory(stepType).getParametersClass();
            if (stepParametersClass != null) {
                stepParameters = NwDataUtils.documentToObject(stepParametersClass, details);
            }
        }
        if (error != null) {
            // An error document holding the framework message key is read as a
            // FrameworkBatchJobError, since that class stores its message under this key; other
            // documents use the step factory's error class, or stay unconverted when it has none.
            if (error.getString(FrameworkBatchJobError.FRAMEWORK_EXCEPTION_MESSAGE_KEY) != null) {
                stepError = NwDataUtils.documentToObject(FrameworkBatchJobError.class, error);
            } else {
                final var stepErrorClass = BatchJobUtils.getStepFactory(stepType).getErrorClass();
                if (stepErrorClass != null) {
                    stepError = NwDataUtils.documentToObject(stepErrorClass, error);
                }
            }
        }
    }

    /**
     * New steps start PENDING, with host and server unset until the first setStatus.
     */
    BatchStepContext(int count, BatchStepType stepType, BatchStepParameters stepParameters) {
        this.count = count;
        this.stepType = stepType;
        stepStatus = BatchJobStatus.PENDING;
        this.stepParameters = stepParameters;
    }

    public int getCount() {
        return count;
    }

    public @NonNull BatchStepType getType() {
        return stepType;
    }

    public @NonNull BatchJobStatus getStatus() {
        return stepStatus;
    }

    /**
     * Each status change also stamps this server's host and id, so after a change they name the
     * server that made it.
     */
    public void setStatus(@NonNull BatchJobStatus status) {
        stepStatus = status;
        host = ConfigProperties.getHost();
        serverName = ConfigProperties.getServerId();
    }

    public @Nullable String getSummary() {
        return stepSummary;
    }

    public void setSummary(@Nullable String summary) {
        stepSummary = summary;
    }

    public String getHost() {
        return host;
    }

    public String getServerName() {
        return serverName;
    }

    public @Nullable BatchStepParameters getParameters() {
        return stepParameters;
    }

    public @Nullable BatchJobError getError() {
        return stepError;
    }

    public void setError(@Nullable BatchJobError stepError) {
        this.stepError = stepError;
    }

    /**
     * Summary and parameters are left out, so contexts that differ only in them compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof BatchStepContext that)) {
            return false;
        }
        return count == that.count &&
                stepType == that.stepType &&
                stepStatus == that.stepStatus &&
                Objects.equals(host, that.host) &&
                Objects.equals(serverName, that.serverName) &&
                Objects.equals(stepError, that.stepError);
    }

    @Override
    public int hashCode() {
        return Objects.hash(count, stepType, stepStatus, host, serverName, stepError);
    }

    @Override
    public String toString() {
        // Parameters and error are not printed.
        return new ToStringBuilder(this)
                .append(COUNT_KEY, count)
                .append(STEP_TYPE_KEY, stepType)
                .append(STEP_STATUS_KEY, stepStatus)
                .append(STEP_SUMMARY_KEY, stepSummary)
                .append(STEP_HOST_KEY, host)
                .append(STEP_SERVER_NAME_KEY, serverName)
                .toString();
    }
}
