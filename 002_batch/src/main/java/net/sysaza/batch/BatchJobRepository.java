/*
 * Persistence contract for batch job contexts: inserting with an optional commit, deleting, and
 * querying by id, composition id, dependency id, sequential execution key, or status. Some lookups
 * take a BatchJobCallback, which receives a BatchJobRepositoryConnection along with a job context
 * so it can read statuses, change work limits and update that context. BatchJobFilterCriteria
 * turns zone, type, status, capacity and heartbeat conditions into a BSON filter document for such
 * lookups.
 */
package net.sysaza.batch;

import java.time.Instant;
import java.time.temporal.TemporalAccessor;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface BatchJobRepository {

	@NonNull
	String insert(@NonNull NwContext nwContext, CloudDatabases cloudDatabases, @NonNull BatchJobContext jobContext, boolean commit) throws NwException;

	void delete(@NonNull NwContext nwContext, @NonNull String jobId) throws NwException;

	@Nullable
	BatchJobContext query(@NonNull NwContext nwContext, @NonNull String jobId) throws NwException;

	@NonNull
	Set<BatchJobContext> query(@NonNull NwContext nwContext, CloudDatabases cloudDatabases, @NonNull Collection<String> jobIds) throws NwException;

	/**
	 * The callback is handed a repository connection and a job context and may throw NwException.
	 */
	@Nullable
	BatchJobContext query(@NonNull NwContext jobUserContext, @NonNull String jobId, @NonNull BatchJobCallback callback) throws NwException;

	@Nullable
	BatchJobContext query(@NonNull NwContext jobUserContext, @NonNull BatchJobFilterCriteria filterCriteria, @Nullable List<String> sortOrder, @NonNull BatchJobCallback callback) throws NwException;

	@NonNull
	Set<BatchJobContext> query(@NonNull NwContext jobUserContext, @NonNull List<String> zones, @NonNull List<String> jobTypes, @NonNull List<String> jobStatuses) throws NwException;

	@NonNull
	Map<String, BatchJobStatus> queryNwIdStatus(@NonNull NwContext jobUserContext, @NonNull String tenantStripe, @NonNull TemporalAccessor createdDate, @NonNull String createdByUser, @NonNull List<String> jobTypes, @NonNull List<String> jobStatuses) throws NwException;

	@Nullable
	BatchJobStatus queryStatus(@NonNull NwContext jobUserContext, @NonNull String nwId) throws NwException;

	Map<BatchJobStatus, Collection<String>> queryStatuses(@Nullable List<String> nwIds, @NonNull String zone) throws NwException;

	@NonNull
	Set<BatchJobContext> queryByCompositionId(@NonNull NwContext jobUserContext, @NonNull String compositionId) throws NwException;

	@NonNull
	Set<String> queryByDependencyId(@NonNull NwContext nwUserContext, @NonNull String jobDependencyId, @NonNull String createdDateRaw) throws NwException;

	/**
	 * Takes the raw created date as text, as queryByDependencyId does, alongside the job id whose
	 * dependents are updated through the callback.
	 */
	void updateDependentJobs(@NonNull NwContext nwUserContext, @NonNull String jobId, @NonNull String createdDateRaw, @NonNull BatchJobCallback callback) throws NwException;

	@Nullable
	String queryBySequentialExecutionKey(@NonNull NwContext nwUserContext, CloudDatabases cloudDatabases, @NonNull String sequentialExecKey) throws NwException;

	int getJobTypeWeight(@NonNull BatchJobType jobType);


	@FunctionalInterface
	interface BatchJobCallback {

		void run(@NonNull BatchJobRepositoryConnection connection, @NonNull BatchJobContext batchJobContext) throws NwException;

	}

	/**
	 * Operations a callback can perform: status lookups for a list of ids, tenant work-limit
	 * changes by an amount, and context updates.
	 */
	interface BatchJobRepositoryConnection {

		@NonNull
		Map<BatchJobStatus, Collection<String>> queryStatuses(@Nullable List<String> nwIds) throws NwException;

		boolean updateTenantWorkLimit(@NonNull String tenantWorkLimitId, @NonNull String serverWorkLimitId, int amount) throws NwException;

		void update(@NonNull BatchJobContext batchJobContext) throws NwException;

	}


	/**
	 * Conditions for a job lookup, fixed at construction and turned into a query document by
	 * build.
	 */
	class BatchJobFilterCriteria {

		private final List<String> zones;
		private final List<String> jobTypes;
		private final List<String> jobStatuses;
		private final int capacity;
		private final boolean checkHeartbeat;

		public BatchJobFilterCriteria(@Nullable List<String> zones, @NonNull List<String> jobTypes, @NonNull List<String> jobStatuses, int capacity, boolean checkHeartbeat) {
			this.zones = zones;
			this.jobTypes = jobTypes;
			this.jobStatuses = jobStatuses;
			this.capacity = capacity;
			this.checkHeartbeat = checkHeartbeat;
		}

		public Document build() throws NwSysBatchJobException {
			String localRunId = getLocalRunId();
			// Empty zones are accepted only when a local run id is configured; the Zone condition
			// is then left out below.
			if (CollectionUtils.isEmpty(zones) && StringUtils.isEmpty(localRunId)) {
				throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.ZONES_NULL_OR_EMPTY);
			}
			if (CollectionUtils.isEmpty(jobTypes)) {
				throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.JOB_TYPES_NULL_OR_EMPTY);
			}
			if (CollectionUtils.isEmpty(jobStatuses)) {
				throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.JOB_STATUSES_NULL_OR_EMPTY);
			}

			// Lists are matched with $in. Example: zones ["eu"], types ["EXPORT"], statuses
			// ["PENDING"], capacity 10 gives Zone in ["eu"], JobType in ["EXPORT"], JobStatus in
			// ["PENDING"], LocalRunId equal to the configured id, and JobWeight at most 10.
			Document filterCriteriaDoc = new Document();
			if (!CollectionUtils.isEmpty(zones)) {
				filterCriteriaDoc.append("Zone", new Document("$in", zones));
			}
			// LocalRunId is appended even when it is null or empty, so the filter always requires
			// that exact value. JobWeight uses $lte, so only jobs whose weight is no greater than
			// capacity match.
			filterCriteriaDoc.append("JobType", new Document("$in", jobTypes))
					.append("JobStatus", new Document("$in", jobStatuses))
					.append("LocalRunId", localRunId)
					.append("JobWeight", new Document("$lte", capacity));
			// The heartbeat condition compares text, so it relies on stored heartbeats being in
			// the same Instant.toString form as the current time used here.
			if (checkHeartbeat) {
				filterCriteriaDoc.append("JobHeartbeat", new Document("$lt", Instant.now().toString()));
			}

			return filterCriteriaDoc;
		}

		/**
		 * Reads the configured local run id on each build rather than caching it.
		 */
		static String getLocalRunId() {
			return ConfigProperties.getLocalRunId();
		}

	}

}
