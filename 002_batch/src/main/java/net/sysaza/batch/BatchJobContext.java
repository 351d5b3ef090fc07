package net.sysaza.batch;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.debugging.DebugTargetHandler;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.telemetry.TelemetryContextInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Batch job context.
 */
@NwDataEnabled
public final class BatchJobContext extends NwGenericObject {

    static final String ZONE_KEY = "Zone";
    static final String LIFECYCLE_KEY = "Lifecycle";
    static final String JOB_TYPE_KEY = "JobType";
    static final String JOB_STATUS_KEY = "JobStatus";
    static final String JOB_STATUS_HISTORY_KEY = "JobStatusHistory";
    static final String LOCAL_RUN_ID_KEY = "LocalRunId";
    static final String JOB_SUMMARY_KEY = "JobSummary";
    static final String JOB_PROGRESS_KEY = "JobProgress";
    static final String JOB_HOST_KEY = "JobHost";
    static final String JOB_SERVER_NAME_KEY = "JobServerName";
    static final String JOB_HEARTBEAT_KEY = "JobHeartbeat";
    static final String JOB_ADOPTION_COUNT_KEY = "JobAdoptionCount";
    static final String JOB_PRIORITY_KEY = "JobPriority";
    static final String JOB_WEIGHT_KEY = "JobWeight";
    static final String JOB_ERRORS_KEY = "nwJobErrors";
    static final String JOB_VERBOSE_LOG_LEVEL_KEY = "JobVerboseLogLevel";
    static final String JOB_COMPOSITION_SUBMISSION_ID_KEY = "JobCompositionSubmissionId";
    static final String JOB_SEQUENTIAL_EXECUTION_KEY = "JobSequentialExecutionKey";
    static final String DEPENDENT_JOBS_KEY = "DependentJobs";
    static final String JOB_DEPENDENCIES_KEY = "JobDependencies";
    static final String IS_WORKFLOW_AUTOHANDLER_KEY = "JobIsWorkflowAutoHandler";
    static final String FULL_ACCESS_READ = "JobFullAccessRead";
    static final String FULL_ACCESS_UPDATE = "JobFullAccessUpdate";
    static final String SKIP_ROW_SECURITY = "SkipRowSecurity";
    static final String SKIP_ALL_SECURITY = "JobSkipAllSecurity";

    static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(BatchJobContext.class, true);

    /**
     * Statuses in which the job is still waiting, so wait time keeps growing up to now.
     */
    private static final Set<BatchJobStatus> START_STATUSES =
        EnumSet.of(BatchJobStatus.SUBMITTED, BatchJobStatus.HOLD, BatchJobStatus.PENDING);
    /**
     * Statuses after which run time stops at the last history entry.
     */
    private static final Set<BatchJobStatus> END_STATUSES = BatchJobStatus.getTerminalJobStatuses();

    /**
     * The user who submitted the batch job.
     */
    @NwDataField(key = "User")
    private String user;

    /**
     * The user who should be notified when the batch job issues a notification.
     */
    @NwDataField(
        key = "NotificationUser"
    )
    private String notificationUser;

    @NwDataField(
        key = ZONE_KEY,
        type = NwDataFieldType.TEXT,
        required = true
    )
    private String zone;

    @NwDataField(
        key = LIFECYCLE_KEY,
        required = true
    )
    private String lifecycle;

    @NwDataField(
        key = JOB_TYPE_KEY,
        type = NwDataFieldType.TEXT,
        required = true
    )
    private BatchJobType jobType;

    @NwDataField(
        key = JOB_STATUS_KEY,
        type = NwDataFieldType.TEXT,
        required = true
    )
    private BatchJobStatus jobStatus;

    /**
     * History of batch job run time status changes.
     */
    @NwDataField(
        key = JOB_STATUS_HISTORY_KEY
    )
    private List<BatchJobStatusHistory> jobStatusHistory;

    /**
     * The amount of time the batch job was waiting for an executor.
     */
    @NwDataField(
        key = "JobWaitTime",
        mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION
    )
    private Long jobWaitTime = 0L;

    /**
     * The amount of time the batch job was running in an executor.
     */
    @NwDataField(
        key = "JobRunTime",
        mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION
    )
    private Long jobRunTime = 0L;

    @NwDataField(
        key = JOB_HEARTBEAT_KEY,
        type = NwDataFieldType.DATETIME
    )
    private String heartbeat;

    @NwDataField(
        key = JOB_ADOPTION_COUNT_KEY
    )
    private int adoptionCount;

    @NwDataField(
        key = JOB_PRIORITY_KEY,
        type = NwDataFieldType.NUMBER,
        required = true
    )
    private int jobPriority;

    @NwDataField(
        key = JOB_WEIGHT_KEY,
        type = NwDataFieldType.NUMBER
    )
    private int jobWeight;

    /**
     * The ID of the tenant work limit to which the job is assigned.
     */
    @NwDataField(
        key = "TenantWorkLimitId"
    )
    private String tenantWorkLimitId;

    /**
     * The ID of the server work limit to which the job is assigned.
     */
    @NwDataField(
        key = "ServerWorkLimitId"
    )
    private String serverWorkLimitId;

    @NwDataField(
        key = JOB_PROGRESS_KEY
    )
    private String jobProgress = "";

    /**
     * Key used for serializing job executions from this job type with this key. Leaving this field blank means
     * no serialization will occur.
     */
    @NwDataField(
        key = JOB_SEQUENTIAL_EXECUTION_KEY,
        type = NwDataFieldType.TEXT
    )
    private String sequentialExecutionKey;

    /**
     * Optional names of the jobs that this job depends on.
     */
    @NwDataField(
        key = DEPENDENT_JOBS_KEY,
        type = NwDataFieldType.OBJECT
    )
    private List<String> dependentJobs;

    /**
     * Optional job dependencies, separated by \n.
     */
    @NwDataField(
        key = JOB_DEPENDENCIES_KEY,
        type = NwDataFieldType.TEXTAREA
    )
    private String jobDependencies;

    /**
     * Optional zone of the jobs that this job depends on.
     */
    @NwDataField(
        key = "JobDependencyZone"
    )
    private String jobDependencyZone;

    /**
     * When true, a failure from jobs this job depends on will cause this job to be skipped.
     */
    @NwDataField(
        key = "JobSkipOnDependencyFailure"
    )
    private boolean skipOnDependencyFailure;

    @NwDataField(
        key = "JobDependencyStatus",
        type = NwDataFieldType.TEXT
    )
    private BatchJobStatus dependencyStatus;

    @NwDataField(
        key = "JobDataMappings"
    )
    private List<BatchJobDataMapping> dataMappings;

    @NwDataField(
        key = LOCAL_RUN_ID_KEY,
        type = NwDataFieldType.TEXT,
        required = true
    )
    private String localRunId;

    @NwDataField(
        key = JOB_SUMMARY_KEY
    )
    private String jobSummary;

    @NwDataField(
        key = "JobHost"
    )
    private String host;

    @NwDataField(
        key = JOB_SERVER_NAME_KEY
    )
    private String serverName;

    @NwDataField(
        key = "NotificationRequest"
    )
    private boolean notify;

    @NwDataField(
        key = "NotificationMessageDefName"
    )
    private String notificationMessageDefName;

    @NwDataField(
        key = JOB_VERBOSE_LOG_LEVEL_KEY
    )
    private boolean verboseLogLevel;

    @NwDataField(
        key = JOB_COMPOSITION_SUBMISSION_ID_KEY,
        type = NwDataFieldType.ID
    )
    private String jobCompositionSubmissionId;

    @NwDataField(
        key = "JobCompositionActionName"
    )
    private String jobCompositionActionName;

    @NwDataField(
        key = "JobCompositionActionDescription"
    )
    private String jobCompositionActionDescription;

    @NwDataField(
        key = "JobCompositionName"
    )
    private String jobCompositionName;

    @NwDataField(
        key = "JobDetails"
    )
    private Document details;

    /**
     * This field and the other unannotated fields below are not stored directly. See preSerialize
     * and postDeserialize.
     */
    private BatchJobParameters jobParameters;

    @NwDataField(
        key = "JobResults"
    )
    private Document results;

    private BatchJobResults jobResults;

    @NwDataField(
        key = JOB_ERRORS_KEY
    )
    private List<Document> errors;

    private List<BatchJobError> jobErrors;

    @NwDataField(
        key = "JobSteps"
    )
    private BatchJobSteps jobSteps;

    @NwDataField(
        key = "JobDebugLogicBlocks"
    )
    private boolean debugLogicBlocks;

    @NwDataField(
        key = "BatchJobEventNotifications"
    )
    private List<BatchJobEventNotification> jobEventNotifications;

    @NwDataField(
        key = IS_WORKFLOW_AUTOHANDLER_KEY,
        type = NwDataFieldType.TRUEFALSE
    )
    private boolean isWorkflowAutoHandler;

    @NwDataField(
        key = FULL_ACCESS_READ,
        type = NwDataFieldType.TRUEFALSE
    )
    private boolean fullAccessRead;

    @NwDataField(
        key = FULL_ACCESS_UPDATE,
        type = NwDataFieldType.TRUEFALSE
    )
    private boolean fullAccessUpdate;

    @NwDataField(
        key = SKIP_ALL_SECURITY,
        type = NwDataFieldType.TRUEFALSE
    )
    private boolean skipAllSecurity;

    @NwDataField(
        key = SKIP_ROW_SECURITY,
        type = NwDataFieldType.TRUEFALSE
    )
    private boolean skipRowSecurity;

    @NwDataField(
        key = "NwPerformanceTrackingSessionId",
        type = NwDataFieldType.TEXT
    )
    private String performanceTrackingSessionId;

    /**
     * This is set only by the builder constructor and is not among the stored fields.
     */
    private NwContext nwContext;

    /**
     * Constructs an empty BatchJobContext instance.
     */
    public BatchJobContext() {
    }

    /**
     * Rebuilds the stored forms from the working fields before every save. jobParameters,
     * jobResults and jobErrors carry no field annotation, so they reach storage only through the
     * details, results and errors documents built here.
     */
    @NwDataPreSerialization
    private void preSerialize() throws NwSysDataUtilsException {
        // jobDependencies is the source of truth on save, and dependentJobs is overwritten from it
        // each time. An empty or null string stores an empty list, and "a\nb" stores ["a", "b"].
        dependentJobs = StringUtils.isEmpty(jobDependencies) ? List.of() :
            Arrays.stream(jobDependencies.split("\\n")).toList();
        details = (jobParameters != null) ? NwDataUtils.objectToDocument(jobParameters) : null;
        results = (jobResults != null) ? NwDataUtils.objectToDocument(jobResults) : null;
        // A null jobErrors stores null, not an empty list, so postDeserialize leaves jobErrors
        // null again after a round trip.
        if (jobErrors != null) {
            errors = new ArrayList<>();
            for (BatchJobError jobError : jobErrors) {
                errors.add(NwDataUtils.objectToDocument(jobError));
            }
        } else {
            errors = null;
        }
    }

    /**
     * Reverses preSerialize after a load. The typed classes come from the job factory for jobType,
     * so jobType must already be populated when this runs.
     */
    @NwDataPostDeserialization
    private void postDeserialize() throws NwSysDataUtilsException {
        // A stored JobDependencies string wins over DependentJobs. When it is absent, the list is
        // joined with "\n", so ["a", "b"] becomes "a\nb", and a missing list becomes "".
        jobDependencies = Optional.ofNullable(jobDependencies).orElse(
            String.join("\n", Optional.ofNullable(dependentJobs).orElse(List.of())));

        if (details != null) {
            @SuppressWarnings("unchecked")
            Class<? extends BatchJobParameters> jobParametersClass =
                (Class<? extends BatchJobParameters>) BatchJobUtils.getJobFactory(jobType).getParametersClass();

            jobParameters = NwDataUtils.documentToObject(jobParametersClass, details);
        }
        if (results != null) {
            @SuppressWarnings("unchecked")
            Class<? extends BatchJobResults> jobResultsClass =
                (Class<? extends BatchJobResults>) BatchJobUtils.getJobFactory(jobType).getResultsClass();
            // If the factory has no results class, jobResults stays null even when a results
            // document was stored.
            if (jobResultsClass != null) {
                jobResults = NwDataUtils.documentToObject(jobResultsClass, results);
            }
        }
        if (errors != null) {
            @SuppressWarnings("unchecked")
            Class<? extends BatchJobError> jobErrorClass =
                (Class<? extends BatchJobError>) BatchJobUtils.getJobFactory(jobType).getErrorClass();
            jobErrors = new ArrayList<>();
            for (Document error : errors) {
                // An error document carrying FrameworkExceptionMessage is always read as
                // FrameworkBatchJobError, whatever the job type. Other error documents are read
                // only when the factory supplies an error class; otherwise they do not appear in
                // jobErrors.
                if (error.getString("FrameworkExceptionMessage") != null) {
                    jobErrors.add(NwDataUtils.documentToObject(FrameworkBatchJobError.class, error));
                } else {
                    if (jobErrorClass != null) {
                        jobErrors.add(NwDataUtils.documentToObject(jobErrorClass, error));
                    }
                }
            }
        }
    }

    /**
     * Builder for BatchJobContext; values are assigned through this Builder.
     */
    public static class Builder {

        private final NwContext nwContext;
        private final BatchJobType jobType;
        private final BatchJobParameters jobParameters;

        /**
         * Notifications default to off when the config reports a test run.
         */
        private boolean notify = !ConfigProperties.getIsTest();

        private String jobCompositionSubmissionId;
        private String jobCompositionActionName;
        private String jobCompositionName;

        private String notificationUser;
        private String notificationMessageDefName;
        private String sequentialExecutionKey;
        private Collection<String> dependencies;
        private String dependencyZone;
        private String zone;
        private boolean skipOnDependencyFailure;
        private Collection<BatchJobDataMapping> dataMappings;
        private Collection<BatchJobEventNotification> jobEventNotifications;
        private String jobCompositionActionDescription;

        /**
         * Constructor for Builder set with the required parameters.
         *
         * @param nwContext    the NwContext of the user who submitted the batch job
         * @param jobType      the type of the batch job
         * @param jobParameters the parameters necessary to run the batch job
         * @throws NullPointerException if any of the param fields are null
         */
        public Builder(@NonNull NwContext nwContext, @NonNull BatchJobType jobType,
                       @NonNull BatchJobParameters jobParameters) {
            Objects.requireNonNull(nwContext, "nwContext cannot be null");
            Objects.requireNonNull(jobType, "jobType cannot be null");
            Objects.requireNonNull(jobParameters, "jobParameters cannot be null");

            this.nwContext = nwContext;
            this.jobType = jobType;
            this.jobParameters = jobParameters;
            // Defaults to the context's zone; setZone overrides it.
            this.zone = nwContext.getZoneData().getZoneName();
        }

        /**
         * Sets notify.
         *
         * @param notify whether notification to be sent or not
         * @return self
         */
        public @NonNull Builder setNotification(boolean notify) {
            this.notify = notify;
            return this;
        }

        /**
         * Sets sequentialExecutionKey.
         *
         * @param sequentialExecutionKey key for serializing job execution
         * @return self
         */
        public @NonNull Builder setSequentialExecutionKey(@Nullable String sequentialExecutionKey) {
            this.sequentialExecutionKey = sequentialExecutionKey;
            return this;
        }

        /**
         * Sets dependencies.
         *
         * @param dependencies jobs that this job depends on
         * @return self
         */
        public @NonNull Builder setDependencies(@Nullable Collection<String> dependencies) {
            this.dependencies = dependencies;
            return this;
        }

        /**
         * Sets the dependency Zone.
         *
         * @param dependencyZone zone of the jobs that this job depends on
         * @return self
         */
        public Builder setDependencyZone(String dependencyZone) {
            this.dependencyZone = dependencyZone;
            return this;
        }

        /**
         * Sets the process Zone.
         *
         * @param zone zone of the batch job
         * @return self
         */
        public Builder setZone(@NonNull String zone) {
            Objects.requireNonNull(zone, "zone cannot be null");
            this.zone = zone;
            return this;
        }

        /**
         * Sets batch parameters.
         *
         * @param jobSubmissionParams batch job parameters to be set
         * @return self
         */
        public @NonNull Builder setJCJobSubmissionParams(@Nullable JCJobSubmissionParams jobSubmissionParams) {
            // This overwrites every field it touches, including skipOnDependencyFailure,
            // notificationUser and dataMappings, even with nulls from the params. Setters called
            // after it win and setters called before it are lost. A null argument changes nothing.
            if (jobSubmissionParams != null) {
                jobCompositionSubmissionId = jobSubmissionParams.getJobCompositionSubmissionId();
                skipOnDependencyFailure = jobSubmissionParams.shouldSkipOnDependencyFailure();
                notificationUser = jobSubmissionParams.getNotificationUser();
                dataMappings = jobSubmissionParams.getDataMappings();
                notificationMessageDefName = jobSubmissionParams.getMessageDefName();
                jobEventNotifications = jobSubmissionParams.getEventNotifications();
                jobCompositionActionName = jobSubmissionParams.getActionName();
                jobCompositionName = jobSubmissionParams.getJobCompositionName();
                jobCompositionActionDescription = jobSubmissionParams.getDescription();
            }
            return this;
        }

        /**
         * Sets skipOnDependencyFailure.
         *
         * @param skipOnDependencyFailure if skip this job when dependency job fails
         * @return self
         */
        public @NonNull Builder setSkipOnDependencyFailure(boolean skipOnDependencyFailure) {
            this.skipOnDependencyFailure = skipOnDependencyFailure;
            return this;
        }

        /**
         * Sets data mappings.
         *
         * @param dataMappings data mappings
         * @return self
         */
        public @NonNull Builder setDataMappings(@Nullable Collection<BatchJobDataMapping> dataMappings) {
            this.dataMappings = dataMappings;
            return this;
        }

        /**
         * Sets jobCompositionSubmissionId.
         *
         * @param jcId the ID of the submission.
         * @return self
         */
        public @NonNull Builder setJobCompositionSubmissionId(@Nullable String jcId) {
            this.jobCompositionSubmissionId = jcId;
            return this;
        }

        /**
         * Build the BatchJobContext.
         *
         * @return BatchJobContext
         */
        public synchronized @NonNull BatchJobContext build() {
            // Each call creates a new context and re-reads the NwContext and config values.
            return new BatchJobContext(this);
        }

        /**
         * Set the notification user.
         *
         * @param notificationUser notification user.
         * @return self
         */
        public Builder setNotficationUser(String notificationUser) {
            this.notificationUser = notificationUser;
            return this;
        }

        /**
         * Sets the message definition name that will generate the notification.
         *
         * @param messageDefName the message definition name
         * @return self
         */
        public Builder setNotificationMessageDefName(String messageDefName) {
            this.notificationMessageDefName = messageDefName;
            return this;
        }

        /**
         * Set the event notifications to be processed.
         *
         * @param actions the event notifications to be processed
         * @return self
         */
        public Builder setJobEventNotifications(@Nullable List<BatchJobEventNotification> actions) {
            jobEventNotifications = actions;
            return this;
        }
    }

    /*
     * Private Constructor to enforce use of Builder
     */
    private BatchJobContext(@NonNull Builder builder) {
        this.nwContext = builder.nwContext;

        this.debugLogicBlocks = DebugTargetHandler.isContextDebuggingLBs(nwContext);

        this.user = nwContext.getUser();
        // Without an explicit notification user, notifications go to the submitting user from the
        // context.
        if (builder.notificationUser == null) {
            this.notificationUser = user;
        } else {
            this.notificationUser = builder.notificationUser;
        }
        this.notificationMessageDefName = builder.notificationMessageDefName;

        this.zone = builder.zone;
        this.lifecycle = nwContext.getLifecycle();
        this.jobType = builder.jobType;

        // The history list must exist before setStatus, which reads and appends to it. This gives
        // every new context exactly one SUBMITTED entry, and the wait-time and run-time
        // calculations rely on that entry.
        this.jobStatusHistory = new ArrayList<>();
        setStatus(BatchJobStatus.SUBMITTED);

        this.jobParameters = builder.jobParameters;
        this.jobPriority = jobParameters.getPriority();
        // getWeight takes jobType, so jobType must be assigned above this line.
        this.jobWeight = jobParameters.getWeight(jobType);
        this.tenantWorkLimitId = nwContext.getTenantData().getWorkLimitId();
        this.jobSummary = jobParameters.getSummary(nwContext);

        this.sequentialExecutionKey = builder.sequentialExecutionKey;
        // Dependencies are stored newline-joined, so a name that itself contains "\n" reads back
        // as two names. An empty collection gives "", which reads back as an empty list.
        this.jobDependencies = (builder.dependencies == null) ? "" : String.join("\n", builder.dependencies);
        this.jobDependencyZone = builder.dependencyZone;
        this.skipOnDependencyFailure = builder.skipOnDependencyFailure;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's collection
        // are not seen. It throws on null elements.
        this.dataMappings = (builder.dataMappings == null) ? List.of() : List.copyOf(builder.dataMappings);

        this.localRunId = ConfigProperties.getLocalRunId();
        this.notify = builder.notify;
        this.verboseLogLevel = nwContext.isForceLoglevel();

        this.jobCompositionSubmissionId = builder.jobCompositionSubmissionId;
        this.jobCompositionActionName = builder.jobCompositionActionName;
        this.jobCompositionName = builder.jobCompositionName;
        this.jobCompositionActionDescription = builder.jobCompositionActionDescription;

        this.jobEventNotifications = (builder.jobEventNotifications == null) ? List.of() :
            List.copyOf(builder.jobEventNotifications);

        this.isWorkflowAutoHandler = nwContext.isWorkflowAutoHandler();

        this.fullAccessRead = nwContext.getFullAccessRead();
        this.fullAccessUpdate = nwContext.getFullAccessUpdate();

        this.skipAllSecurity = nwContext.isSkipAllSecurity();
        this.skipRowSecurity = nwContext.isSkipRowSecurity();

        // The session id is set only when the context carries telemetry info; otherwise it stays
        // null.
        Optional<TelemetryContextInfo> contextInfo =
            Optional.ofNullable(
                nwContext.getProperty(TelemetryContextInfo.class,
                    "NwPerformanceTrackingSessionId"));
        contextInfo.ifPresent(info -> this.performanceTrackingSessionId = info.getSessionId());
    }

    /**
     * Returns a unique ID for the context.
     *
     * @return unique ID
     */
    public @NonNull String getUniqueId() {
        // Jobs without steps use step index 0.
        return BatchJobUtils.getUniqueId(getNwId(), (jobSteps != null) ? jobSteps.getStepIndex() : 0);
    }

    /**
     * Returns the user who submitted the batch job.
     *
     * @return user
     */
    public @NonNull String getUser() {
        // This returns the stored creator of the object, not the user field captured from the
        // context at build time.
        return getCreatedByUser();
    }

    public String getNotificationUser() {
        return notificationUser;
    }

    /**
     * Gets the message definition that will generate the notification.
     *
     * @return the messages definition that will generate the notification
     */
    public String getNotificationMessageDefName() {
        return notificationMessageDefName;
    }

    /**
     * Returns the Zone for the batch job.
     *
     * @return Zone
     */
    public @NonNull String getZone() {
        return zone;
    }

    /**
     * Returns the Lifecycle for the batch job.
     *
     * @return Lifecycle
     */
    public @NonNull String getLifecycle() {
        return lifecycle;
    }

    /**
     * Returns the type of the batch job.
     *
     * @return the type of the batch job.
     */
    public @NonNull BatchJobType getType() {
        return jobType;
    }

    /**
     * Returns the status of the batch job.
     *
     * @return batch job status
     */
    public @NonNull BatchJobStatus getStatus() {
        return jobStatus;
    }

    /**
     * Check whether the job is an AutoHandler job, to be performed with AutoHandler logic block rules.
     *
     * @return true if is AutoHandler job.
     */
    public boolean isWorkflowAutoHandler() {
        return isWorkflowAutoHandler;
    }

    public boolean isFullAccessRead() {
        return fullAccessRead;
    }

    public boolean isFullAccessUpdate() {
        return fullAccessUpdate;
    }

    public boolean isSkipAllSecurity() {
        return skipAllSecurity;
    }

    public boolean isSkipRowSecurity() {
        return skipRowSecurity;
    }

    /**
     * Set the batch job status. This will no-op if the last history entry has the same status and adoption count.
     *
     * @param status status for the batch
     */
    public void setStatus(@NonNull BatchJobStatus status) {
        int lastIndex = this.jobStatusHistory.size() - 1;
        BatchJobStatusHistory lastStatusHistory = (lastIndex < 0) ? null : this.jobStatusHistory.get(lastIndex);
        // A new entry is added when the status changes, or when the same status is set again after
        // an adoption. Repeating a status within the same adoption changes nothing, including host
        // and serverName.
        if (lastStatusHistory == null ||
            lastStatusHistory.getStatus() != status ||
            lastStatusHistory.getAdoptionCount() != this.adoptionCount) {
            this.jobStatus = status;
            // host and serverName always name the node that made the most recent status change.
            this.host = ConfigProperties.getHost();
            this.serverName = ConfigProperties.getServerId();
            jobStatusHistory.add(new BatchJobStatusHistory(Instant.now(), jobStatus, host, serverName, adoptionCount));
        }
    }

    /**
     * Updates the batch job wait time.
     */
    void updateWaitTime() {
        // This method assumes the history list is non-empty. The first entry is the submission
        // time.
        if (this.jobStatusHistory == null) {
            return;
        }
        Instant first = this.jobStatusHistory.get(0).getInstant();
        // While the job is still in a start status, the wait runs up to now. Otherwise it ends at
        // the latest entry. For example, submitted at 10:00:00 with a last entry at 10:00:05 gives
        // 5000 ms.
        Instant last = START_STATUSES.contains(this.jobStatus) ? Instant.now() :
            jobStatusHistory.get(this.jobStatusHistory.size() - 1).getInstant();
        this.jobWaitTime = Duration.between(first, last).toMillis();
    }

    /**
     * Updates the batch job run time.
     */
    void updateRunTime() {
        if (this.jobStatusHistory == null) {
            return;
        }
        // Run time is the total elapsed time from submission minus the wait time. For example,
        // submitted at 10:00:00, terminal at 10:01:00 and a wait of 5000 ms gives 55000 ms.
        BatchJobStatusHistory submitted = this.jobStatusHistory.get(0);
        Instant first = submitted.getInstant();
        // With no wait time recorded, the wait is measured up to the first PROCESSING entry. If
        // there is none, it falls back to the submission entry, which gives a wait of 0.
        if (this.jobWaitTime == null) {
            BatchJobStatusHistory processing =
                jobStatusHistory.stream()
                    .filter(jsh -> jsh.getStatus() == BatchJobStatus.PROCESSING)
                    .findFirst()
                    .orElse(submitted);
            this.jobWaitTime = Duration.between(first, processing.getInstant()).toMillis();
        }
        // A job not yet in an end status is measured up to now, so the value grows on each call.
        Instant last = END_STATUSES.contains(this.jobStatus) ? this.jobStatusHistory.get(
            this.jobStatusHistory.size() - 1).getInstant() : Instant.now();
        this.jobRunTime = Duration.between(first, last).toMillis() - this.jobWaitTime;
    }

    Instant getHeartbeat() {
        // The heartbeat is stored as the ISO-8601 text produced by Instant.toString. Parsing
        // throws if it was never set or holds another format.
        return Instant.parse(heartbeat);
    }

    /**
     * Updates the heartbeat.
     *
     * @param offset how long forward to set the heartbeat
     */
    public void updateHeartbeat(@NonNull Duration offset) {
        // The cap is read from config on each call, defaulting to 24 hours.
        int max = ConfigProperties.getProperty(Integer.class, "BatchJobMaxOrphanTimeout", 24);
        long offsetHours = offset.toHours();
        // toHours truncates, so an offset of 24h59m counts as 24 and is not capped with the
        // default. An offset of 48h becomes 24h and logs a warning. Negative offsets pass through
        // and place the heartbeat in the past.
        if (offsetHours > max) {
            offset = Duration.ofHours(max);
            NwServerLogger.warning(String.format(
                "Job id %s, type %s, tried to set heartbeat %d hours in the future. Capping at %d hours.",
                this.getNwId(), this.getType(), offsetHours, max));
        }
        this.heartbeat = Instant.now().plus(offset).toString();
    }

    public int getAdoptionCount() {
        return adoptionCount;
    }

    /**
     * Any adoption count above 0 means another node has taken over the job at least once.
     */
    boolean isAdopted() {
        return adoptionCount > 0;
    }

    void incrementAdoptionCount() {
        adoptionCount++;
    }

    /**
     * Gets the summary of the batch job.
     *
     * @return summary of batch job
     */
    public @NonNull String getSummary() {
        return jobSummary;
    }

    /**
     * Sets the batch job summary.
     *
     * @param jobSummary summary of batch job
     */
    public void setSummary(@NonNull String jobSummary) {
        this.jobSummary = jobSummary;
    }

    /**
     * Gets the host the batch job is running on.
     *
     * @return host
     */
    public @NonNull String getHost() {
        return host;
    }

    /**
     * Return the serverId of the batch job
     *
     * @return serverId
     */
    public @NonNull String getServerName() {
        return serverName;
    }

    /**
     * Gets the priority for the batch job.
     *
     * @return batch job priority
     */
    public int getPriority() {
        return jobPriority;
    }

    /**
     * Gets the weight for the batch job.
     *
     * @return batch job weight
     */
    public int getWeight() {
        return jobWeight;
    }

    /**
     * Gets the tenantWorkLimitId for the batch job.
     *
     * @return batch job tenantWorkLimitId
     */
    public String getTenantWorkLimitId() {
        return tenantWorkLimitId;
    }

    /**
     * Gets the serverWorkLimitId for the batch job.
     *
     * @return batch job serverWorkLimitId
     */
    public String getServerWorkLimitId() {
        return serverWorkLimitId;
    }

    /**
     * Sets the serverWorkLimitId.
     *
     * @param serverWorkLimitId the worklimit id that was assigned to the server when taking the job.
     */
    void setServerWorkLimitId(String serverWorkLimitId) {
        this.serverWorkLimitId = serverWorkLimitId;
    }

    /**
     * Gets the progress of the batch job.
     *
     * @return progress of batch job
     */
    public @NonNull String getProgress() {
        return jobProgress;
    }

    /**
     * Sets the progress of the batch job.
     *
     * @param progress progress of batch job
     */
    public void setProgress(@NonNull String progress) {
        jobProgress = progress;
    }

    /**
     * Gets the key for serializing job executions.
     *
     * @return returns key or null if not used
     */
    public @Nullable String getSequentialExecutionKey() {
        return sequentialExecutionKey;
    }

    /**
     * Gets the list of names of the jobs that this job depends on.
     *
     * @return the list of names of the jobs
     */
    public @NonNull List<String> getJobDependencies() {
        // String.split drops trailing empty strings but keeps interior ones, so "a\n\nb" yields
        // ["a", "", "b"]. An empty or null value yields an immutable empty list.
        return StringUtils.isEmpty(jobDependencies) ? List.of() :
            Arrays.stream(jobDependencies.split("\\n")).toList();
    }

    /**
     * Adds an entry to the list of jobs this job depends on.
     *
     * @param jobId the job id to add
     */
    void addJobDependency(@NonNull String jobId) {
        // The first entry is stored without a separator so that getJobDependencies does not see a
        // leading empty name.
        jobDependencies = StringUtils.isEmpty(jobDependencies) ? jobId : jobDependencies + "\n" + jobId;
    }

    /**
     * Get the dependency zone.
     *
     * @return the dependency Zone
     */
    String getJobDependencyZone() {
        return jobDependencyZone;
    }

    /**
     * Gets whether the job should be skipped when its dependent jobs fail.
     *
     * @return if skip this job when dependent jobs fail
     */
    public boolean skipOnDependencyFailure() {
        return skipOnDependencyFailure;
    }

    /**
     * Gets whether this job should be skipped based on its dependencies' status.
     *
     * @return true if dependencies were failures && skipOnDependencyFailure set to true
     */
    public boolean shouldSkipJob() {
        // This is true only when both the flag is set and the recorded dependency status is a
        // terminal failure.
        return (skipOnDependencyFailure &&
            BatchJobStatus.getTerminalFailureStatuses().contains(dependencyStatus));
    }

    public BatchJobStatus getDependencyStatus() {
        return dependencyStatus;
    }

    public void setDependencyStatus(BatchJobStatus dependencyStatus) {
        this.dependencyStatus = dependencyStatus;
    }

    /**
     * Gets data mappings of the job.
     *
     * @return list of data mappings
     */
    public List<BatchJobDataMapping> getDataMappings() {
        return dataMappings;
    }

    /**
     * Gets the errors for the batch job.
     *
     * @return list of errors
     */
    public @NonNull List<BatchJobError> getErrors() {
        // The returned list is a read-only view. It reflects errors added later, and a null
        // jobErrors reads as empty.
        return jobErrors != null ? Collections.unmodifiableList(jobErrors) : Collections.emptyList();
    }

    /**
     * Adds an error to the job.
     *
     * @param jobError error to be added
     */
    public void addError(@NonNull BatchJobError jobError) {
        if (jobErrors == null) {
            jobErrors = new ArrayList<>();
        }

        jobErrors.add(jobError);
    }

    /**
     * Adds multiple errors to the job.
     *
     * @param jobErrors error to be added
     */
    public void addErrors(@NonNull Collection<BatchJobError> jobErrors) {
        if (this.jobErrors == null) {
            this.jobErrors = new ArrayList<>();
        }

        this.jobErrors.addAll(jobErrors);
    }

    /**
     * Returns notify or not.
     *
     * @return true if notification is enabled or false if not
     */
    public boolean isNotify() {
        return notify;
    }

    boolean isVerboseLogLevel() {
        return verboseLogLevel;
    }

    void setVerboseLogLevel(boolean verboseLogLevel) {
        this.verboseLogLevel = verboseLogLevel;
    }

    public @Nullable String getJobCompositionSubmissionId() {
        return jobCompositionSubmissionId;
    }

    public @Nullable String getJobCompositionActionName() {
        return jobCompositionActionName;
    }

    public @Nullable String getJobCompositionActionDescription() {
        return jobCompositionActionDescription;
    }

    public @Nullable String getJobCompositionName() {
        return jobCompositionName;
    }

    /**
     * Set the job composition submission Id.
     *
     * @param jobCompositionSubmissionId the jobCompositionSubmissionId;
     */
    void setJobCompositionSubmissionId(String jobCompositionSubmissionId) {
        this.jobCompositionSubmissionId = jobCompositionSubmissionId;
    }

    /**
     * Sets the notifications.
     *
     * @param notify notify
     */
    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    /**
     * Gets the batch job parameters.
     *
     * @return parameters
     */
    public @Nullable BatchJobParameters getParameters() {
        return jobParameters;
    }

    /**
     * Gets the results of the batch job.
     *
     * @return the results of the batch job
     */
    public @Nullable BatchJobResults getJobResults() {
        return jobResults;
    }

    public boolean isDebugLogicBlocks() {
        return debugLogicBlocks;
    }

    /**
     * Sets the results of the batch job.
     *
     * @param results results to be set
     */
    public void setJobResults(@Nullable BatchJobResults results) {
        this.jobResults = results;
    }

    /**
     * Create a BatchJobDetails object representing the batch job.
     *
     * @return the BatchJobDetails object
     */
    public BatchJobDetails toBatchJobDetails() {
        BatchJobDetails jobDetails = new BatchJobDetails();
        jobDetails.setJobId(getNwId());
        jobDetails.setJobType(this.jobType.toString());
        jobDetails.setSummary(this.jobSummary);
        jobDetails.setProgress(this.jobProgress);
        jobDetails.setStatus(this.jobStatus.toString());
        jobDetails.setJobSubmitted(getCreatedDateRaw());

        if (getJobStatusHistory() == null) {
            return jobDetails;
        }

        // The first running entry sets the start time. The loop stops at the first terminal entry,
        // so later entries are ignored.
        for (BatchJobStatusHistory statusHistory : getJobStatusHistory()) {
            if ((jobDetails.getJobRunning() == null) && (BatchJobStatus.getRunningStatuses()
                .contains(statusHistory.getStatus()))) {
                jobDetails.setJobRunning(statusHistory.getInstant().toString());
            } else if (BatchJobStatus.getTerminalJobStatuses().contains(statusHistory.getStatus())) {
                jobDetails.setJobCompleted(statusHistory.getInstant().toString());
                // The error flag follows the current jobStatus, not the status of the terminal
                // entry that was found.
                jobDetails.setError(BatchJobStatus.getTerminalFailureStatuses().contains(this.jobStatus));
                jobDetails.setComplete(true);
                jobDetails.setErrorMessage(
                    getErrors().stream().map(Objects::toString).collect(Collectors.joining(", ")));
                break;
            }
        }
        return jobDetails;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("nwId", this.getNwId())
            .append("nwTenantStripe", this.getTenantStripe())
            .append("nwCreatedByUser", this.getCreatedByUser())
            .append(ZONE_KEY, zone)
            .append(LIFECYCLE_KEY, lifecycle)
            .append(JOB_TYPE_KEY, jobType)
            .append(JOB_STATUS_KEY, jobStatus)
            .append(JOB_SUMMARY_KEY, jobSummary)
            .append(JOB_PROGRESS_KEY, jobProgress)
            .append(JOB_HOST_KEY, host)
            .append(JOB_SERVER_NAME_KEY, serverName)
            .toString();
    }

    NwContext getNwContext() {
        return nwContext;
    }

    /**
     * Adds a new batch job step to the job.
     *
     * @param stepType       step type to be added
     * @param stepParameters parameters for the batch step
     */
    public void addStep(@NonNull BatchStepType stepType, @NonNull BatchStepParameters stepParameters) {
        if (jobSteps == null) {
            jobSteps = new BatchJobSteps();
        }

        jobSteps.add(stepType, stepParameters);
        // Progress text is recomputed from the steps after each addition.
        setProgress(jobSteps.progressString());
    }

    /**
     * Fetches the next step for processing the batch job.
     *
     * @return batch step context
     */
    BatchStepContext getNextStep() {
        if (jobSteps == null) {
            return null;
        }
        // Progress is refreshed after getNext, because taking a step changes the step counts.
        BatchStepContext stepContext = jobSteps.getNext();
        setProgress(jobSteps.progressString());
        return stepContext;
    }

    /**
     * Updates the job from a batch step.
     *
     * @param stepContext the batch job step
     */
    void updateStep(BatchStepContext stepContext) {
        // jobSteps must be non-null here; this is only reached for jobs that had steps added.
        jobSteps.update(stepContext);

        BatchJobError stepError = stepContext.getError();
        if (stepError != null) {
            addError(stepError);
        }

        setProgress(jobSteps.progressString());

        // The status changes only once no step is running. With nothing pending the job reaches
        // STEPS_COMPLETED. With steps still pending, only a STOPPING job moves to STOPPED, and any
        // other status is left as is.
        if (jobSteps.getStepsRunning() == 0) {
            if (jobSteps.getStepsPending() == 0) {
                setStatus(BatchJobStatus.STEPS_COMPLETED);
            } else if (getStatus() == BatchJobStatus.STOPPING) {
                setStatus(BatchJobStatus.STOPPED);
            }
        }
    }

    /**
     * Gets the BatchJobSteps stored in the job context.
     *
     * @return the steps
     */
    public BatchJobSteps getJobSteps() {
        return jobSteps;
    }

    public List<BatchJobStatusHistory> getJobStatusHistory() {
        return jobStatusHistory;
    }

    Long getWaitTime() {
        return jobWaitTime;
    }

    Long getRunTime() {
        return jobRunTime;
    }

    void setTenantWorkLimitId(String tenantWorkLimitId) {
        this.tenantWorkLimitId = tenantWorkLimitId;
    }

    public List<BatchJobEventNotification> getJobEventNotifications() {
        return jobEventNotifications;
    }

    public String getPerformanceTrackingSessionId() {
        return performanceTrackingSessionId;
    }

}
