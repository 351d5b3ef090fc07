/*
 * Persists batch job records in the znwAsyncJobs table and reads them back, converting between
 * BatchJobContext objects and BSON documents through NwDataUtils. Each method builds one statement
 * with a low-level builder, opens a connection in try-with-resources, runs the statement and maps
 * the rows. The callback query variants select a row FOR UPDATE and hand it, together with a
 * NwBatchJobRepositoryConnection that wraps the same connection, to a callback; the wrapper's
 * update commits that transaction. When a CloudDatabases value is passed, statements and
 * connections target that database instead of the context's default.
 */
package net.sysaza.batch;

import java.time.Instant;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.tenantworklimit.TenantWorkTracker;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Implementation of the BatchJobRepository interface. This class is responsible for the implementation of inserting,
 * updating and quering BatchJobContexts in the znwAsyncJobs table.
 */
public class NwBatchJobRepository implements BatchJobRepository {
	public static final String BATCH_JOBS_TABLE_NAME = "znwAsyncJobs";

	static final BdmType BATCH_JOBS_BDM_TYPE = BdmType.CLOUDADMIN;
	/**
	 * Table name paired with its BDM type; every jobs-table builder and the failure update receive
	 * this entry.
	 */
	static final Map.Entry<String, BdmType> BATCH_JOBS_TABLE_ENTRY = Map.entry(BATCH_JOBS_TABLE_NAME, BATCH_JOBS_BDM_TYPE);

	/**
	 * Projection for queryNwIdStatus, so only the id and status columns are read.
	 */
	private static final List<String> NW_ID_STATUS_FIELD_LIST = List.of("nwId", "JobStatus");
	/**
	 * Projection used by queryStatus and both queryStatuses methods.
	 */
	private static final List<String> JOB_STATUS_KEY_LIST = List.of("JobStatus");

	static final String ASYNC_JOB_TYPE = "AsyncJobType";
	private static final String ASYNC_JOB_WEIGHT = "AsyncJobWeight";
	private static final String JOB_TYPE_TABLE_NAME = "AsyncJobTypes";
	private static final Map.Entry<String, BdmType> JOB_TYPE_TABLE_ENTRY = Map.entry(JOB_TYPE_TABLE_NAME, BdmType.CLOUDTENANTADMIN);
	/**
	 * Column types for the job types table, needed by the builder in getJobTypeWeight to read the
	 * weight as a number.
	 */
	private static final Map<String, NwDataFieldType> JOB_TYPE_FIELD_TYPE_MAP = Map.of(ASYNC_JOB_TYPE, NwDataFieldType.TEXT, ASYNC_JOB_WEIGHT, NwDataFieldType.NUMBER);

	/**
	 * Package-private, so instances can only be created by classes in this package.
	 */
	NwBatchJobRepository() {
	}

	/**
	 * Converts the context to a document and inserts it over the connection chosen by
	 * getNwDbConnection, then returns the nwId from the insert result. When commit is false the
	 * method does not commit, so the row becomes durable only through a commit made elsewhere on
	 * that connection.
	 */
	@Override
	public @NonNull String insert(@NonNull NwContext nwCtx, CloudDatabases cloudDb, @NonNull BatchJobContext jobContext, boolean commit)
		throws NwException {
		Document doc = NwDataUtils.objectToDocument(jobContext);
		NwDbInsertStatement statement = getNwDbInsertStatement(nwCtx, cloudDb, doc);

		try (NwDbConnection nwDbConn = getNwDbConnection(nwCtx, cloudDb, commit)) {
			NwDbInsertResult result = statement.execute(nwDbConn);
			if (commit) {
				nwDbConn.commit();
			}
			return result.getNwId();
		}
	}

	/**
	 * A null cloudDb selects the builder constructor that uses the context's own database;
	 * otherwise the row goes to the given cloud database.
	 */
	static NwDbInsertStatement getNwDbInsertStatement(NwContext nwCtx, CloudDatabases cloudDb, Document insertDoc) throws NwException {
		NwDbInsertStatementLowLevelBuilder builder;
		if (cloudDb == null) {
			builder = new NwDbInsertStatementLowLevelBuilder(nwCtx, BATCH_JOBS_TABLE_ENTRY, insertDoc);
		} else {
			builder = new NwDbInsertStatementLowLevelBuilder(nwCtx, cloudDb, BATCH_JOBS_TABLE_ENTRY, insertDoc);
		}
		return builder.setSkipNateProcessing(true).build();
	}

	/**
	 * Deletes the row by nwId over an uncached connection and commits straight away, so the delete
	 * does not wait on other work.
	 */
	public void delete(@NonNull NwContext nwCtx, @NonNull String nwId) throws NwException {
		Objects.requireNonNull(nwId, "nwId cannot be null");
		NwDbDeleteStatement statement = new NwDbDeleteStatementLowLevelBuilder(nwCtx, BATCH_JOBS_TABLE_ENTRY)
			.setNwIdFilterCriteria(nwId)
			.setSkipTenancy(true)
			.build();
		try (NwDbConnection nwDbConn = NwDbConnection.getUncachedConnection(nwCtx, BATCH_JOBS_BDM_TYPE)) {
			statement.execute(nwDbConn);
			nwDbConn.commit();
		}
	}

	/**
	 * Plain read by nwId with a limit of one and no row lock; returns null when no row matches.
	 */
	@Override
	public @Nullable BatchJobContext query(@NonNull NwContext nwCtx, @NonNull String nwId) throws NwException {
		Objects.requireNonNull(nwId, "nwId cannot be null");

		NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwCtx, BATCH_JOBS_TABLE_ENTRY)
			.setFieldTypeMap(BatchJobContext.FIELD_TYPE_MAP)
			.setFilterCriteria(new Document("nwId", nwId))
			.setSkipTenancy(true)
			.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
			.build();

		try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BATCH_JOBS_BDM_TYPE)) {
			try (NwDbQueryResultSet resultSet = statement.execute(nwDbConn)) {
				if (resultSet.hasNext()) {
					Document doc = resultSet.next();
					return NwDataUtils.documentToObject(BatchJobContext.class, doc);
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Throws NW_IDS_NULL_OR_EMPTY for a null or empty collection instead of querying; rows are
	 * collected into a HashSet, so contexts that compare equal are kept once.
	 */
	@Override
	public @NonNull Set<BatchJobContext> query(@NonNull NwContext nwCtx, CloudDatabases cloudDb, @NonNull Collection<String> nwIds) throws NwException {
		if (CollectionUtils.isEmpty(nwIds)) throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.NW_IDS_NULL_OR_EMPTY);

		NwDbQueryStatement statement = getNwDbQueryStatement(nwCtx, cloudDb, nwIds);
		try (NwDbConnection nwDbConn = getNwDbConnection(nwCtx, cloudDb, false)) {
			try (NwDbQueryResultSet resultSet = statement.execute(nwDbConn)) {
				Set<BatchJobContext> jobContexts = new HashSet<>();
				while (resultSet.hasNext()) {
					Document doc = resultSet.next();
					jobContexts.add(NwDataUtils.documentToObject(BatchJobContext.class, doc));
				}
				return jobContexts;
			}
		}
	}

	/**
	 * Copies nwIds into an ArrayList for the $in filter and uses stream mode, since the match
	 * count is unbounded.
	 */
	static NwDbQueryStatement getNwDbQueryStatement(NwContext nwCtx, CloudDatabases cloudDb, Collection<String> nwIds) throws NwException {
		NwDbQueryStatementLowLevelBuilder builder;
		if (cloudDb == null) {
			builder = new NwDbQueryStatementLowLevelBuilder(nwCtx, BATCH_JOBS_TABLE_ENTRY);
		} else {
			builder = new NwDbQueryStatementLowLevelBuilder(nwCtx, cloudDb, BATCH_JOBS_TABLE_ENTRY);
		}
		return builder
			.setFieldTypeMap(BatchJobContext.FIELD_TYPE_MAP)
			.setFilterCriteria(new Document("nwId", new Document("$in", new ArrayList<>(nwIds))))
			.setSkipTenancy(true)
			.setStreamMode(true)
			.build();
	}

	/**
	 * Locks one row by nwId and runs the callback on it. FOR UPDATE without skip-locked makes the
	 * query wait on a row held by another transaction; a lock timeout is logged and retried. With
	 * the defaults of 3 tries and 3 seconds, attempts start at once, then after a 3 s sleep, then
	 * after another 3 s, and a third timeout throws REPOSITORY_MAX_QUERY_LOCK_RETRIES. If the
	 * retry property is 0 or less, the loop is skipped and that exception is thrown at once.
	 */
	@Override
	public @Nullable BatchJobContext query(@NonNull NwContext nwCtx, @NonNull String nwId, @NonNull BatchJobCallback callback) throws NwException {
		Objects.requireNonNull(nwId, "nwId cannot be null");
		Objects.requireNonNull(callback, "callback cannot be null");

		//repeat query attempts if lock timeout occurs.
		int maxRetries = ConfigProperties.getProperty(Integer.class, "BatchJobRepoLockRetries", 3);
		int sleepSeconds = ConfigProperties.getProperty(Integer.class, "BatchJobRepoLockRetryDelay", 3);

		NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwCtx, BATCH_JOBS_TABLE_ENTRY)
			.setFieldTypeMap(BatchJobContext.FIELD_TYPE_MAP)
			.setFilterCriteria(new Document("nwId", nwId))
			.setSkipTenancy(true)
			.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
			.setForUpdate(true)
			.setSkipLocked(false)
			.build();

		for (int i = 1; i <= maxRetries; i++) {
			// No sleep before the first attempt.
			if (i > 1) {
				try {
					TimeUnit.SECONDS.sleep(sleepSeconds);
				} catch (InterruptedException e) {
					final int tryCount = i;
					NwServerLogger.error(() -> String.format("Batch Query: Interrupted while sleeping before query retry. nwId %s, try %d.", nwId, tryCount));
					// Restores the interrupt flag and goes on with the attempt instead of
					// aborting.
					Thread.currentThread().interrupt();
				}
			}
			// Each attempt opens its own connection, so a timed-out transaction is closed before
			// the next try.
			try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BATCH_JOBS_BDM_TYPE)) {
				try (NwDbQueryResultSet resultSet = statement.execute(nwDbConn)) {
					return timedLockingQuery(nwDbConn, resultSet, callback);
				}
			} catch (NwException nwe) {
				String message = nwe.getMessage();
				// Lock timeouts are recognised only by this message prefix; any other NwException
				// is rethrown at once and ends the retries.
				if (message != null && message.startsWith("Error executing query lock timeout: ")) {
					final int tryCount = i;
					NwServerLogger.info(() -> String.format("Batch Query: Got lock timeout querying nwid %s, try %d.", nwId, tryCount), nwe);
				} else {
					throw nwe;
				}
			}
		}
		throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.REPOSITORY_MAX_QUERY_LOCK_RETRIES, maxRetries, nwId);
	}

	/**
	 * Scheduler pick: one row matching the filter, in the given sort order, locked with
	 * skip-locked, so rows that concurrent callers already hold are passed over rather than waited
	 * on. A null sort order becomes an empty list. Returns null when no unlocked row matches, and
	 * in that case the callback is not run.
	 */
	@Override
	public @Nullable BatchJobContext query(
		@NonNull NwContext nwCtx,
		@NonNull BatchJobFilterCriteria filterCriteria,
		@Nullable List<String> sortOrderIn,
		@NonNull BatchJobCallback callback
	) throws NwException {
		List<String> sortOrder = sortOrderIn != null ? sortOrderIn : List.of();
		Objects.requireNonNull(callback, "callback cannot be null");
		Document filterCriteriaDoc = filterCriteria.build();
		NwServerLogger.trace(() -> String.format("Batch job scheduler querying database with filter criteria:%n%s", filterCriteriaDoc.toJson()));

		NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwCtx, BATCH_JOBS_TABLE_ENTRY)
			.setFieldTypeMap(BatchJobContext.FIELD_TYPE_MAP)
			.setFilterCriteria(filterCriteriaDoc)
			.setSortOrder(sortOrder)
			.setSkipTenancy(true)
			.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
			.setForUpdate(true)
			.setSkipLocked(true)
			.build();

		try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BATCH_JOBS_BDM_TYPE)) {
			try (NwDbQueryResultSet resultSet = statement.execute(nwDbConn)) {
				BatchJobContext jobContext = timedLockingQuery(nwDbConn, resultSet, callback);
				NwServerLogger.trace(() -> jobContext == null ? "No batch job to run found." : String.format("Found batch job to run. jobId = %s, tenant = %s, jobType = %s, jobSummary = %s.", jobContext.getNwId(), jobContext.getTenantStripe(), jobContext.getType(), jobContext.getSummary()));
				return jobContext;
			}
		}
	}

	/**
	 * Execute a locking resultSet with the given callback, reporting.
	 * Returns the next BatchJobContext from the result set if there is one, otherwise NULL.
	 *
	 * @param nwDbConn  connection for doing a fail and update only
	 * @param resultSet the result set from locking query
	 * @param callback  run with the connection/context before commit
	 * @return the job context of the next item from resultSet if there is one, otherwise NULL
	 */
	private static BatchJobContext timedLockingQuery(NwDbConnection nwDbConn, NwDbQueryResultSet resultSet, BatchJobCallback callback) throws NwException {
		// Timing starts here, after the statement has been executed, and only the first row is
		// used. A NwSysDataUtilsException, whether thrown by the conversion or by the callback,
		// marks the raw row FAILED, checks elapsed time and is rethrown. Other exceptions from the
		// callback propagate without the elapsed-time check.
		long start = System.currentTimeMillis();
		BatchJobContext jobContext = null;
		if (resultSet.hasNext()) {
			Document doc = resultSet.next();
			try {
				jobContext = NwDataUtils.documentToObject(BatchJobContext.class, doc);
				callback.run(new NwBatchJobRepositoryConnection(nwDbConn), jobContext);
			} catch (NwSysDataUtilsException e) {
				failAndUpdateRaw(nwDbConn, doc, e);
				checkElapsedTime(start, doc.getString("nwId"));
				throw e;
			}
		}
		// jobContext is null here when the result set was empty, so the warning would log a null
		// id.
		checkElapsedTime(start, jobContext != null ? jobContext.getNwId() : null);
		return jobContext;
	}

	/**
	 * Update the database record indicated by the doc as FAILED.
	 * Add this exception to nwJobErrors.
	 *
	 * @param nwDbConn  (tm db) connection to commit
	 * @param doc       the raw result document from the locking database query
	 * @param throwable the exception thrown reading the job context into the doc
	 * @throws NwException if attempting to fail the job fails.
	 */
	private static void failAndUpdateRaw(NwDbConnection nwDbConn, Document doc, Throwable throwable) throws NwException {
		// Works on the raw document because it could not be turned into a BatchJobContext. Sets
		// status FAILED with this host and server, appends a history entry (adoption count 0 if
		// absent) and an error entry, then replaces the whole row by nwId. The commit ends the
		// transaction that held the row lock.
		doc.put("JobStatus", BatchJobStatus.FAILED.getLabel());
		String host = ConfigProperties.getHost();
		String serverId = ConfigProperties.getServerId();
		doc.put("JobHost", host);
		doc.put("JobServerName", serverId);
		// getList returns null when the key is missing, so a fresh list is started.
		List<Document> jobStatusHistories = doc.getList("JobStatusHistory", Document.class);
		if (jobStatusHistories == null) {
			jobStatusHistories = new ArrayList<>();
		}
		int adoptionCount = doc.getInteger("JobAdoptionCount", 0);
		jobStatusHistories.add(NwDataUtils.objectToDocument(new BatchJobStatusHistory(Instant.now(), BatchJobStatus.FAILED, host, serverId, adoptionCount)));
		doc.put("JobStatusHistory", jobStatusHistories);
		List<Document> errors = doc.getList("nwJobErrors", Document.class);
		if (errors == null) {
			errors = new ArrayList<>();
		}
		errors.add(NwDataUtils.objectToDocument(new FrameworkBatchJobError(throwable)));
		doc.put("nwJobErrors", errors);
		NwDbUpdateStatement statement = new NwDbUpdateStatementLowLevelBuilder(nwDbConn.getCtx(), BATCH_JOBS_TABLE_ENTRY, doc)
			.setNwIdFilterCriteria(doc.getString("nwId"))
			.setPatchMode(false)
			.setSkipTenancy(true)
			.build();
		statement.execute(nwDbConn);
		nwDbConn.commit();
	}

	/**
	 * Log a warning, including a stack trace, for long locking transactions that may have caused lock timeouts in other queries.
	 *
	 * @param start the time started, from System.currentTimeMillis().
	 * @param jobId job id being processed, may be null.
	 */
	private static void checkElapsedTime(long start, String jobId) {
		// The limit comes from BatchJobRepoLockMaxTime in seconds, default 5, which gives 5000 ms.
		// For example, an elapsed time of 6200 ms exceeds it and logs a warning with the current
		// thread's stack trace; 4800 ms logs nothing.
		long elapsed = System.currentTimeMillis() - start;
		long lockMax = ConfigProperties.getProperty(Integer.class, "BatchJobRepoLockMaxTime", 5) * 1000L;
		if (elapsed > lockMax) {
			NwServerLogger.warning(() -> String.format(
				"Batch Query: Lock held for %d ms, could cause lock timeouts for other queries. nwId = %s.%n%s",
				elapsed,
				jobId,
				Arrays.stream(Thread.currentThread().getStackTrace()).map(StackTraceElement::toString).collect(Collectors.joining("\n"))
			));
		}
	}

	/**
	 * Returns an empty set without querying if any of the three lists is null or empty. Otherwise
	 * all filters must match, and the rows are further limited to this process's LocalRunId.
	 */
	@Override
	public @NonNull Set<BatchJobContext> query(@NonNull NwContext nwCtx,
											   @NonNull List<String> zones,
											   @NonNull List<String> jobTypes,
											   @NonNull List<String> jobStatuses
	) throws NwException {
		if (CollectionUtils.isEmpty(zones) || CollectionUtils.isEmpty(jobTypes) || CollectionUtils.isEmpty(jobStatuses)) {
			return Set.of();
		}
		Document filterCriteriaDoc = new Document()
			.append("Zone", new Document("$in", zones))
			.append("JobType", new Document("$in", jobTypes))
			.append("JobStatus", new Document("$in", jobStatuses))
			.append("LocalRunId", ConfigProperties.getLocalRunId());

		NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwCtx, BATCH_JOBS_TABLE_ENTRY)
			.setFieldTypeMap(BatchJobContext.FIELD_TYPE_MAP)
			.setFilterCriteria(filterCriteriaDoc)
			.setSkipTenancy(true)
			.setStreamMode(true)
			.build();

		try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BATCH_JOBS_BDM_TYPE)) {
			try (NwDbQueryResultSet resultSet = statement.execute(nwDbConn)) {
				Set<BatchJobContext> jobContexts = new HashSet<>();
				while (resultSet.hasNext()) {
					Document doc = resultSet.next();
					jobContexts.add(NwDataUtils.documentToObject(BatchJobContext.class, doc));
				}
				return jobContexts;
			}
		}
	}

	/**
	 * Returns an empty map without querying if either string is null or empty or either list is
	 * null or empty. Matches rows created strictly after createdDate, which is first converted to
	 * an ISO date-time string. Only nwId and JobStatus are read, and the map is keyed by nwId with
	 * the status parsed from its label.
	 */
	public @NonNull Map<String, BatchJobStatus> queryNwIdStatus(@NonNull NwContext nwCtx,
																@NonNull String tenantStripe,
																@NonNull TemporalAccessor createdDate,
																@NonNull String createdByUser,
																@NonNull List<String> jobTypes,
																@NonNull List<String> jobStatuses
	) throws NwException {
		if (StringUtils.isAnyEmpty(tenantStripe, createdByUser) || CollectionUtils.isEmpty(jobTypes) || CollectionUtils.isEmpty(jobStatuses)) {
			return Map.of();
		}
		Document filterCriteriaDoc = new Document("nwTenantStripe", tenantStripe)
			.append("nwCreatedDate", new Document("$gt", NwDateUtils.toISODateTime(createdDate)))
			.append("nwCreatedByUser", createdByUser)
			.append("JobType", new Document("$in", jobTypes))
			.append("JobStatus", new Document("$in", jobStatuses));

		NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwCtx, BATCH_JOBS_TABLE_ENTRY)
			.setFieldTypeMap(BatchJobContext.FIELD_TYPE_MAP)
			.setFields(NW_ID_STATUS_FIELD_LIST)
			.setFilterCriteria(filterCriteriaDoc)
			.setSkipTenancy(true)
			.setStreamMode(true)
			.build();

		try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BATCH_JOBS_BDM_TYPE)) {
			try (NwDbQueryResultSet resultSet = statement.execute(nwDbConn)) {
				Map<String, BatchJobStatus> nwIdStatusMap = new HashMap<>();
				while (resultSet.hasNext()) {
					Document doc = resultSet.next();
					nwIdStatusMap.put(doc.getString("nwId"), BatchJobStatus.valueOfLabel(doc.getString("JobStatus")));
				}
				return nwIdStatusMap;
			}
		}
	}

	/**
	 * Reads only the status column of one row; returns null when no row has this nwId.
	 */
	public @Nullable BatchJobStatus queryStatus(@NonNull NwContext nwCtx, @NonNull String nwId) throws NwException {
		Objects.requireNonNull(nwId, "nwId cannot be null");
		NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwCtx, BATCH_JOBS_TABLE_ENTRY)
			.setFieldTypeMap(BatchJobContext.FIELD_TYPE_MAP)
			.setFields(JOB_STATUS_KEY_LIST)
			.setFilterCriteria(new Document("nwId", nwId))
			.setSkipTenancy(true)
			.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
			.build();
		try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BATCH_JOBS_BDM_TYPE)) {
			try (NwDbQueryResultSet resultSet = statement.execute(nwDbConn)) {
				if (resultSet.hasNext()) {
					Document doc = resultSet.next();
					return BatchJobStatus.valueOfLabel(doc.getString("JobStatus"));
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Uses the system context and the given zone's data for both the connection and the builder. A
	 * null or empty id list returns an empty EnumMap without querying. Found ids are grouped by
	 * status: ids a and c FAILED and b HOLD give {FAILED=[a, c], HOLD=[b]}. Ids with no row do not
	 * appear.
	 */
	@Override
	public Map<BatchJobStatus, Collection<String>> queryStatuses(@Nullable List<String> nwIds, @NonNull String zone) throws NwException {
		NwDebugUtils.requireNonEmpty(zone, "zone cannot be null");
		Map<BatchJobStatus, Collection<String>> statusMap = new EnumMap<>(BatchJobStatus.class);
		if (CollectionUtils.isEmpty(nwIds)) {
			return statusMap;
		}
		try (NwContext nwContext = NwSystemContext.getSysCtx();
			 NwDbConnection nwDbConn = NwDbConnection.getConnection(nwContext, BATCH_JOBS_BDM_TYPE, nwContext.getTenantData().getZoneData(zone, true))) {
			NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwContext, nwContext.getTenantData().getZoneData(zone, true), BATCH_JOBS_TABLE_ENTRY)
			.setFieldTypeMap(BatchJobContext.FIELD_TYPE_MAP)
			.setFields(JOB_STATUS_KEY_LIST)
			.setFilterCriteria(new Document("nwId", new Document("$in", nwIds)))
			.setSkipTenancy(true)
			.setStreamMode(true)
			.build();
			try (NwDbQueryResultSet resultSet = statement.execute(nwDbConn)) {
				while (resultSet.hasNext()) {
					Document doc = resultSet.next();
					BatchJobStatus status = BatchJobStatus.valueOfLabel(doc.getString("JobStatus"));
					Collection<String> jobIds = statusMap.computeIfAbsent(status, k -> new ArrayList<>());
					jobIds.add(doc.getString("nwId"));
				}
			}
		}
		return statusMap;
	}

	/**
	 * Returns every job sharing the composition submission id, in no particular order because a
	 * HashSet is used.
	 */
	public @NonNull Set<BatchJobContext> queryByCompositionId(@NonNull NwContext nwCtx,
															  @NonNull String jobCompositionSubmissionId) throws NwException {
		Objects.requireNonNull(jobCompositionSubmissionId, "jobCompositionSubmissionId cannot be null");
		NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwCtx, BATCH_JOBS_TABLE_ENTRY)
			.setFieldTypeMap(BatchJobContext.FIELD_TYPE_MAP)
			.setFilterCriteria(new Document("JobCompositionSubmissionId", jobCompositionSubmissionId))
			.setSkipTenancy(true)
			.setStreamMode(true)
			.build();

		try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BATCH_JOBS_BDM_TYPE)) {
			try (NwDbQueryResultSet resultSet = statement.execute(nwDbConn)) {
				Set<BatchJobContext> jobContexts = new HashSet<>();
				while (resultSet.hasNext()) {
					Document doc = resultSet.next();
					jobContexts.add(NwDataUtils.documentToObject(BatchJobContext.class, doc));
				}
				return jobContexts;
			}
		}
	}

	/**
	 * The $like pattern "%" + id matches JobDependencies values ending in the id; for id J1 the
	 * pattern is %J1. Only jobs in an allowed stop status and created after createdDateRaw match.
	 * The LinkedHashSet keeps the newest-first order of the sort.
	 */
	@Override
	public @NonNull Set<String> queryByDependencyId(@NonNull NwContext nwCtx, @NonNull String jobDependencyId, @NonNull String createdDateRaw) throws NwException {
		NwDebugUtils.requireNonEmpty(jobDependencyId, "jobDependencyId cannot be null or empty");
		NwDebugUtils.requireNonEmpty(createdDateRaw, "createdDateRaw cannot be null or empty");
		Document filterCriteriaDoc = new Document("JobDependencies", new Document("$like", "%" + jobDependencyId))
			.append("JobStatus", new Document("$in", NwBatchJobOperator.ALLOWED_STOP_STATUSES_LIST))
			.append("nwCreatedDate", new Document("$gt", createdDateRaw));

		NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwCtx, BATCH_JOBS_TABLE_ENTRY)
			.setFields(List.of("nwId"))
			.setFieldTypeMap(BatchJobContext.FIELD_TYPE_MAP)
			.setFilterCriteria(filterCriteriaDoc)
			.setSortOrder(List.of("-nwCreatedDate"))
			.setSkipTenancy(true)
			.setStreamMode(true)
			.build();
		Set<String> jobIds = new LinkedHashSet<>();
		statement.executeForEach(
			obj -> {
				var doc = (Document) obj;
				jobIds.add(doc.getString("nwId"));
			});
		return jobIds;
	}

	/**
	 * Finds dependents by the same JobDependencies suffix match, limited to HOLD status and later
	 * creation. Each one is then locked and handled separately through the retrying query(nwCtx,
	 * nwId, callback), so one dependent's lock timeouts or errors stop the remaining iteration.
	 */
	@Override
	public void updateDependentJobs(@NonNull NwContext nwCtx,
									@NonNull String jobId,
									@NonNull String createdDateRaw,
									@NonNull BatchJobCallback callback) throws NwException {
		NwDebugUtils.requireNonEmpty(jobId, "jobId cannot be null or empty");
		NwDebugUtils.requireNonEmpty(createdDateRaw, "createdDateRaw cannot be null or empty");
		Objects.requireNonNull(callback, "callback cannot be null");

		// run the callback on each dependent job in the HOLD status that depends on the given job
		Document filterCriteriaDoc = new Document("JobDependencies", new Document("$like", "%" + jobId))
			.append("JobStatus", BatchJobStatus.HOLD.getLabel())
			.append("nwCreatedDate", new Document("$gt", createdDateRaw));

		NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwCtx, BATCH_JOBS_TABLE_ENTRY)
			.setFields(List.of("nwId"))
			.setFieldTypeMap(BatchJobContext.FIELD_TYPE_MAP)
			.setFilterCriteria(filterCriteriaDoc)
			.setSkipTenancy(true)
			.setStreamMode(true)
			.build();
		statement.executeForEach(
			obj -> {
				var doc = (Document) obj;
				query(nwCtx, doc.getString("nwId"), callback);
			});
	}

	/**
	 * Returns the nwId of the newest job with this sequential key whose status is not in the
	 * completed list, or null if there is none. The read uses a non-commit connection.
	 */
	@Override
	public @Nullable String queryBySequentialExecutionKey(@NonNull NwContext nwCtx, CloudDatabases cloudDb, @NonNull String sequentialExecutionKey) throws NwException {
		Objects.requireNonNull(sequentialExecutionKey, "sequentialExecutionKey cannot be null");

		Document filterCriteriaDoc = new Document()
			.append("JobSequentialExecutionKey", sequentialExecutionKey)
			.append("JobStatus", new Document("$nin", NwBatchJobScheduler.COMPLETED_STATUS_LIST));

		NwDbQueryStatement statement = (cloudDb == null ? new NwDbQueryStatementLowLevelBuilder(nwCtx, BATCH_JOBS_TABLE_ENTRY)
			: new NwDbQueryStatementLowLevelBuilder(nwCtx, cloudDb, BATCH_JOBS_TABLE_ENTRY))
		.setFieldTypeMap(BatchJobContext.FIELD_TYPE_MAP)
		.setFilterCriteria(filterCriteriaDoc)
		.setSkipTenancy(true)
		.setSortOrder(BatchJobUtils.CREATED_DATE_DESC)
		.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
		.build();

		try (NwDbConnection nwDbConn = getNwDbConnection(nwCtx, cloudDb, false)) {
			try (NwDbQueryResultSet resultSet = statement.execute(nwDbConn)) {
				if (resultSet.hasNext()) {
					Document doc = resultSet.next();
					return doc.getString("nwId");
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * With no cloudDb, a commit request gets an uncached connection and any other request gets the
	 * cached one. With a cloudDb, an uncached connection to that database is always returned.
	 */
	static NwDbConnection getNwDbConnection(NwContext nwCtx, CloudDatabases cloudDb, boolean commit) throws NwException {
		if (cloudDb == null) {
			if (commit) {
				return NwDbConnection.getUncachedConnection(nwCtx, BATCH_JOBS_BDM_TYPE);
			} else {
				return NwDbConnection.getConnection(nwCtx, BATCH_JOBS_BDM_TYPE);
			}
		} else {
			return NwDbConnection.getUncachedConnection(nwCtx, BATCH_JOBS_BDM_TYPE, null, cloudDb);
		}
	}

	/**
	 * Reads the weight for the job type from AsyncJobTypes under the system context, without the
	 * skip-tenancy setting the jobs table uses. Falls back to 100 when no row matches, when the
	 * row lacks the weight column, or on any exception; each fallback is logged except the
	 * missing-column case.
	 */
	public int getJobTypeWeight(@NonNull BatchJobType jobType) {
		try (NwContext nwCtx = NwSystemContext.getSysCtx()) {
			NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwCtx, JOB_TYPE_TABLE_ENTRY)
				.setFieldTypeMap(JOB_TYPE_FIELD_TYPE_MAP)
				.setFilterCriteria(new Document(ASYNC_JOB_TYPE, jobType.toString()))
				.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
				.build();
			try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDTENANTADMIN)) {
				try (NwDbQueryResultSet resultSet = statement.execute(nwDbConn)) {
					if (resultSet.hasNext()) {
						Document doc = resultSet.next();
						var weight = doc.getInteger(ASYNC_JOB_WEIGHT, 100);
						NwServerLogger.info(() -> String.format("Loaded AsyncJobType %s, weight = %d", jobType, weight));
						return weight;
					} else {
						NwServerLogger.error(() -> String.format("Invalid AsyncJobType: %s. Using default weight of 100.", jobType));
						return 100;
					}
				}
			}
		} catch (Exception ex) {
			NwServerLogger.error(() -> String.format("Caught exception trying to read AsyncJobType: %s. Using default weight of 100.", jobType), ex);
			return 100;
		}
	}

	/**
	 * Wraps the connection on which the callback's row was locked, so the callback's reads and
	 * updates run in that same transaction. The private constructor means only the enclosing class
	 * creates it.
	 */
	static class NwBatchJobRepositoryConnection implements BatchJobRepositoryConnection {
		private final NwDbConnection nwDbConn;

		private NwBatchJobRepositoryConnection(NwDbConnection nwDbConn) {
			this.nwDbConn = nwDbConn;
		}

		/**
		 * Same grouping as the outer queryStatuses, but over the held connection and its context
		 * rather than a zone-specific system connection.
		 */
		@Override
		public @NonNull Map<BatchJobStatus, Collection<String>> queryStatuses(@Nullable List<String> nwIds) throws NwException {
			Map<BatchJobStatus, Collection<String>> statusMap = new EnumMap<>(BatchJobStatus.class);
			if (CollectionUtils.isEmpty(nwIds)) return statusMap;
			NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwDbConn.getCtx(), BATCH_JOBS_TABLE_ENTRY)
				.setFieldTypeMap(BatchJobContext.FIELD_TYPE_MAP)
				.setFields(JOB_STATUS_KEY_LIST)
				.setFilterCriteria(new Document("nwId", new Document("$in", nwIds)))
				.setSkipTenancy(true)
				.setStreamMode(true)
				.build();
			try (NwDbQueryResultSet resultSet = statement.execute(nwDbConn)) {
				while (resultSet.hasNext()) {
					Document doc = resultSet.next();
					BatchJobStatus status = BatchJobStatus.valueOfLabel(doc.getString("JobStatus"));
					Collection<String> jobIds = statusMap.computeIfAbsent(status, k -> new ArrayList<>());
					jobIds.add(doc.getString("nwId"));
				}
			}
			return statusMap;
		}

		/**
		 * Passes the held connection to TenantWorkTracker, so the in-use change runs on the same
		 * connection as the locked job.
		 */
		@Override
		public boolean updateTenantWorkLimit(@NonNull String tenantWorkLimitId, @NonNull String serverWorkLimitId, int amount) throws NwException {
			return TenantWorkTracker.getInstance().updateInUse(nwDbConn, tenantWorkLimitId, serverWorkLimitId, amount);
		}

		/**
		 * Replaces the whole row by the context's nwId and commits. The commit ends the
		 * transaction and releases the lock taken by the locking query, so any later work the
		 * callback does on this wrapper runs in a new transaction.
		 */
		@Override
		public void update(@NonNull BatchJobContext jobContext) throws NwException {
			Document doc = NwDataUtils.objectToDocument(jobContext);
			NwDbUpdateStatement statement = new NwDbUpdateStatementLowLevelBuilder(nwDbConn.getCtx(), BATCH_JOBS_TABLE_ENTRY, doc)
				.setNwIdFilterCriteria(jobContext.getNwId())
				.setPatchMode(false)
				.setSkipTenancy(true)
				.build();
			statement.execute(nwDbConn).getNumberOfRecordsUpdated();
			nwDbConn.commit();
		}
	}
}
