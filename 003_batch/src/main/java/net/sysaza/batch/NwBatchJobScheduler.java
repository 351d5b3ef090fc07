/*
 * Polls a batch job repository on a single scheduler thread and runs the jobs this server may
 * take, on a pooled executor or inline. There are three fixed-delay polls: waiting jobs, held jobs
 * every fourth interval, and orphaned running jobs to adopt. All three go through one private
 * processJob, which queries by zone, job type and status and passes each job through dependency
 * resolution, shouldRunJob and handleJob. A shared weight budget in capacity is reserved when a
 * job starts and returned in runJob's finally block, under the same lock the polls hold. When a
 * job reaches a terminal status, its dependents are re-resolved through the private
 * handleJobDependencies overload.
 */
package net.sysaza.batch;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.autoscaling.AutoScalingProtectionManager;
import net.sysaza.batch.BatchJobRepository.BatchJobFilterCriteria;
import net.sysaza.batch.BatchJobRepository.BatchJobRepositoryConnection;
import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.businessevents.BusinessEventService;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.NwNotification;
import net.sysaza.dataaccess.ServerNotification;
import net.sysaza.messaging.MessageFramework;
import net.sysaza.messaging.MessageQueueRequest;
import net.sysaza.messaging.models.MessagePayload;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwLevel;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.telemetry.realtime.RealtimeTelemetrySession;
import net.sysaza.zonestatus.cache.NwSysZoneStatusException;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NwBatchJobScheduler implements BatchJobScheduler {

	/**
	 * Status labels, not enum values, because the repository filter works on strings; the set
	 * forms are kept where code compares enum statuses directly.
	 */
	private static final List<String> WAITING_STATUSES = BatchJobStatus.getWaitingStatuses()
		.stream()
		.map(BatchJobStatus::getLabel)
		.toList();

	private static final List<String> HOLD_STATUSES = BatchJobStatus.getHoldStatuses()
		.stream()
		.map(BatchJobStatus::getLabel)
		.toList();

	private static final Set<BatchJobStatus> RUNNING_STATUS_SET = BatchJobStatus.getRunningStatuses();

	private static final List<String> RUNNING_STATUS_LIST = RUNNING_STATUS_SET
		.stream()
		.map(BatchJobStatus::getLabel)
		.toList();

	private static final Set<BatchJobStatus> RUNNABLE_STATUSES = BatchJobStatus.getRunnableStatuses();

	/**
	 * Package-visible; handleJobDependencies treats a dependency as finished only when its status
	 * is in this set.
	 */
	static final Set<BatchJobStatus> COMPLETED_STATUS_SET = BatchJobStatus.getTerminalJobStatuses();

	static final List<String> COMPLETED_STATUS_LIST = COMPLETED_STATUS_SET
		.stream()
		.map(BatchJobStatus::getLabel)
		.toList();

	/**
	 * Waiting and adoptable jobs are ordered by JobPriority and then by last-modified date; held
	 * jobs only by last-modified date, since they are checked in turn for resolved dependencies.
	 */
	private static final List<String> NEXT_JOB_SORT_ORDER = List.of("-JobPriority", "nwLastModifiedDate");
	private static final List<String> HOLD_JOB_SORT_ORDER = List.of("nwLastModifiedDate");

	private final BatchJobRepository jobRepository;
	private final BatchJobManager jobManager;
	/**
	 * Distinct job type names, in the string form the repository filter takes; start refuses to
	 * schedule anything when this is empty.
	 */
	private final List<String> jobTypes;
	private final int executionDelay;
	private final int adoptionDelay;
	private final int threadCount;
	/**
	 * Unreserved weight budget shared by the scheduler thread and every executor thread that
	 * finishes a job; it also serves as the lock for both reserving and releasing weight.
	 */
	private final AtomicInteger capacity;

	/**
	 * Not final, because reinit replaces these once they have been shut down.
	 */
	private ScheduledExecutorService scheduler;
	private ExecutorService executor;

	/**
	 * Handles for the three fixed-delay polls; null means not scheduled, which lets start and stop
	 * be called more than once.
	 */
	private Future<?> processJobHandle;
	private Future<?> processHeldJobHandle;
	private Future<?> adoptJobHandle;

	/**
	 * Gates adoptJob: the adoption poll keeps firing on schedule, but it queries nothing while
	 * this is false.
	 */
	private boolean checkForOrphanedJobs;

	NwBatchJobScheduler(BatchJobRepository jobRepository, BatchJobManager jobManager, List<BatchJobType> jobTypes,
			int executionDelay, int adoptionDelay, int threadCount) {
		this.jobRepository = jobRepository;
		this.jobManager = jobManager;
		// Duplicate types are dropped before conversion, so a list holding the same type twice
		// yields one filter entry.
		this.jobTypes = jobTypes.stream().distinct().map(Object::toString).toList();
		this.executionDelay = executionDelay;
		this.adoptionDelay = adoptionDelay;
		this.threadCount = threadCount;
		// Budget is a hundred weight units per thread; with threadCount 4 it starts at 400, and a
		// job of weight 100 lowers it to 300 while it runs.
		capacity = new AtomicInteger(threadCount * 100);
		scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("BatchJobScheduler-"));
		// The SynchronousQueue holds no tasks, so every submit needs a free thread or a new one up
		// to the full budget; threads above threadCount are dropped after one idle minute.
		executor = new ThreadPoolExecutor(threadCount, capacity.get(), 1L, TimeUnit.MINUTES,
			new SynchronousQueue<>(), new NamedThreadFactory("BatchJobExecutor-"));
	}

	/**
	 * Schedules each poll only if its handle is null or done, so a second call does not double the
	 * polling; with executionDelay 15 the held-job poll runs every 60 seconds.
	 */
	@Override
	public void start() {
		if (jobTypes == null || jobTypes.isEmpty()) {
			NwServerLogger.warning(() -> "Batch job scheduler did not start, no job types were specified");
			return;
		}

		if (processJobHandle == null || processJobHandle.isDone()) {
			processJobHandle = scheduler.scheduleWithFixedDelay(
				() -> processJob(true), executionDelay, executionDelay, TimeUnit.SECONDS);
			NwServerLogger.info(() -> String.format("Batch job scheduler started with delay %d seconds, capacity %d, " +
				"jobTypes %s", executionDelay, capacity.get(), String.join(", ", jobTypes)));
		}
		if (processHeldJobHandle == null || processHeldJobHandle.isDone()) {
			//Held jobs are processed less frequently than waiting jobs
			int heldExecutionDelay = executionDelay * 4;
			processHeldJobHandle = scheduler.scheduleWithFixedDelay(
				() -> processHeldJob(true), heldExecutionDelay, heldExecutionDelay, TimeUnit.SECONDS);
			NwServerLogger.info(() -> String.format("Held batch job scheduler started with delay %d seconds, " +
				"capacity %d, jobTypes %s", heldExecutionDelay, capacity.get(), String.join(", ", jobTypes)));
		}
		if (adoptJobHandle == null || adoptJobHandle.isDone()) {
			adoptJobHandle = scheduler.scheduleWithFixedDelay(
				() -> adoptJob(true), adoptionDelay, adoptionDelay, TimeUnit.SECONDS);
			NwServerLogger.info(() -> String.format("Batch job adopter started with delay %d seconds, " +
				"capacity %d, jobTypes %s", adoptionDelay, capacity.get(), String.join(", ", jobTypes)));
		}

		// Orphan checking is switched on by the local-run check or by the orphan debug argument,
		// and is set on every start.
		boolean localRun = "".equals(ConfigProperties.getLocalRunId());
		setCheckForOrphanedJobs(localRun || Boolean.parseBoolean(
			ConfigProperties.getArgValue(ConfigProperties.NwArgs.NW_BATCH_ORPHAN_DEBUG)));
	}

	/**
	 * cancel(false) lets a poll that is already running finish, and jobs already handed to the
	 * executor keep running; only shutdown stops the executors.
	 */
	@Override
	public void stop() {
		if (processJobHandle != null) {
			processJobHandle.cancel(false);
			processJobHandle = null;
			NwServerLogger.info(() -> "Batch job scheduler stopped");
		}
		if (processHeldJobHandle != null) {
			processHeldJobHandle.cancel(false);
			processHeldJobHandle = null;
			NwServerLogger.info(() -> "Held batch job scheduler stopped");
		}
		if (adoptJobHandle != null) {
			adoptJobHandle.cancel(false);
			adoptJobHandle = null;
			NwServerLogger.info(() -> "Batch job adopter stopped");
		}
	}

	/**
	 * Cancels the polls first so no new work reaches the executors, then closes scheduler and
	 * executor on two threads with the same timeout and waits for both.
	 */
	public void shutdown(long timeout, @NonNull TimeUnit unit) {
		stop();
		Thread stopScheduler = new Thread(new ShutdownRunner("Batch job scheduler", scheduler, timeout, unit));
		Thread stopExecutor = new Thread(new ShutdownRunner("Batch job executor", executor, timeout, unit));
		stopScheduler.start();
		stopExecutor.start();
		try {
			stopScheduler.join();
			stopExecutor.join();
		} catch (InterruptedException e) {
			NwServerLogger.error("Interrupted waiting for the batch job scheduler or executor to shut down", e);
			// Restores the interrupt flag after logging so callers further up can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public @NonNull List<String> getJobTypes() {
		return jobTypes;
	}

	/**
	 * Entry points for the three polls; the useExecutor flag chooses between handing a job to the
	 * pool and running it on the calling thread.
	 */
	void processJob(boolean useExecutor) {
		processJob(useExecutor, false, WAITING_STATUSES, NEXT_JOB_SORT_ORDER);
	}

	void processHeldJob(boolean useExecutor) {
		processJob(useExecutor, false, HOLD_STATUSES, HOLD_JOB_SORT_ORDER);
	}

	/**
	 * Adoption selects running-status jobs with the adopt flag set in the filter, so the
	 * repository can limit the query to jobs no longer owned by a live server.
	 */
	void adoptJob(boolean useExecutor) {
		if (checkForOrphanedJobs) {
			// Only jobs in running statuses are candidates for adoption
			processJob(useExecutor, true, RUNNING_STATUS_LIST, NEXT_JOB_SORT_ORDER);
		}
	}

	/**
	 * Shared by all three polls; the status list and sort order choose the pool of jobs, and the
	 * adopt flag is passed through into the filter criteria.
	 */
	private void processJob(boolean useExecutor, boolean adopt, List<String> statuses, List<String> sortOrder) {
		// Holding the lock for the whole query stops executor threads from returning weight
		// partway through, so the capacity value used for the filter stays the value this pass
		// works with.
		synchronized (capacity) {
			// An exhausted budget skips the poll entirely, including the repository query.
			if (capacity.get() == 0) {
				return;
			}

			NwServerLogger.setContext("BatchJobScheduler", "BatchJobScheduler");
			try (NwContext nwCtx = NwSystemContext.getSysCtx()) {
				// When the server details are missing, zones and the server work limit id stay
				// null; handleJobDependencies then always uses the local connection.
				CloudServers svrDetails = CloudServers.createSvrDetails(ConfigProperties.getServerId());
				List<String> zones = svrDetails != null ? svrDetails.getServerZones() : null;
				String serverWorkLimitId = svrDetails != null ? svrDetails.getWorkLimitId() : null;

				// The remaining capacity is passed into the filter along with zones, types and
				// statuses.
				BatchJobFilterCriteria filterCriteria =
					new BatchJobFilterCriteria(zones, jobTypes, statuses, capacity.get(), adopt);

				jobRepository.query(nwCtx, filterCriteria, sortOrder,
					(jobRepositoryConnection, jobContext) -> {
						NwServerLogger.setRequestId(jobContext.getNwId());
						if (jobContext.isVerboseLogLevel()) {
							NwServerLogger.setContextLevel(NwLevel.VERBOSE);
						}

						// A newly submitted job is moved to HOLD here, so it goes through
						// dependency resolution in the same pass before it can run.
						if (jobContext.getStatus() == BatchJobStatus.SUBMITTED) {
							jobContext.setStatus(BatchJobStatus.HOLD);
						}

						// A resolved hold job becomes PENDING and may then start in this same
						// pass; an unresolved one keeps HOLD and fails shouldRunJob.
						if (jobContext.getStatus() == BatchJobStatus.HOLD) {
							handleJobDependencies(jobRepositoryConnection, jobContext, zones);
						}

						// Jobs that cannot start only get their wait time refreshed and saved, so
						// they come back on a later poll.
						if (shouldRunJob(jobRepositoryConnection, jobContext, serverWorkLimitId)) {
							handleJob(jobRepositoryConnection, jobContext, useExecutor);
						} else { //cannot run job now (tenant limit reached, or skipping hold job)
							jobContext.updateWaitTime();
							jobRepositoryConnection.update(jobContext);
						}
					});
			} catch (Exception e) {
				NwServerLogger.error(() -> "Batch job scheduler threw an exception", e);
			} finally {
				NwServerLogger.setRequestId(null);
			}
		}
	}

	/**
	 * Returns false and leaves the status alone while any dependency lacks a terminal status;
	 * otherwise sets PENDING and records the worst dependency outcome, in the order FAILED,
	 * STOPPED, WARNING, SUCCESS.
	 */
	boolean handleJobDependencies(BatchJobRepositoryConnection jobRepositoryConnection,
			BatchJobContext jobContext, List<String> zones) throws NwException {
		List<String> dependencies = jobContext.getJobDependencies();
		if (CollectionUtils.isNotEmpty(dependencies)) {
			String dependencyZone = jobContext.getJobDependencyZone();
			Map<BatchJobStatus, Collection<String>> dependencyStatusMap;
			// Statuses are read through the open connection when the dependency zone is one this
			// server serves or is unknown; any other zone is queried directly through the
			// repository.
			if (zones == null || StringUtils.isEmpty(dependencyZone) || zones.contains(dependencyZone)) {
				dependencyStatusMap = jobRepositoryConnection.queryStatuses(dependencies);
			} else {
				dependencyStatusMap = jobRepository.queryStatuses(dependencies, dependencyZone);
			}

			// An empty status map passes this check, because containsAll of an empty set is true,
			// and so resolves to SUCCESS.
			if (!COMPLETED_STATUS_SET.containsAll(dependencyStatusMap.keySet())) {
				return false;
			}

			// At least one dependent job has encountered a failure, so skip this job
			if (dependencyStatusMap.containsKey(BatchJobStatus.FAILED)) {
				jobContext.setDependencyStatus(BatchJobStatus.FAILED);
			} else if (dependencyStatusMap.containsKey(BatchJobStatus.STOPPED)) {
				jobContext.setDependencyStatus(BatchJobStatus.STOPPED);
			} else if (dependencyStatusMap.containsKey(BatchJobStatus.WARNING)) {
				jobContext.setDependencyStatus(BatchJobStatus.WARNING);
			} else {
				jobContext.setDependencyStatus(BatchJobStatus.SUCCESS);
			}
		}
		// A job without dependencies goes straight to PENDING; for example, dependency statuses
		// {SUCCESS, WARNING} give WARNING and then PENDING.
		jobContext.setStatus(BatchJobStatus.PENDING);
		return true;
	}

	/**
	 * A new start must hold a runnable status, not be adopted, and win a reservation of its weight
	 * on the tenant work limit; otherwise the result depends on status alone.
	 */
	private static boolean shouldRunJob(BatchJobRepositoryConnection jobRepositoryConnection,
			BatchJobContext jobContext, String serverWorkLimitId) throws NwException {
		// While a zone is paused, jobs of any tenant other than the system base tenant are held
		// back.
		if (ZoneStatusCacheManager.isZonePaused(jobContext.getZone()) &&
				!jobContext.getTenantStripe().equals(NwSystemContext.getSysCtx().getBaseTenant())) {
			return false;
		}

		BatchJobStatus status = jobContext.getStatus();

		// If the workLimitId isn't set we set it to be the tenantStripe
		String tenantWorkLimitId = jobContext.getTenantWorkLimitId();
		if (tenantWorkLimitId == null) {
			tenantWorkLimitId = jobContext.getTenantStripe();
			jobContext.setTenantWorkLimitId(tenantWorkLimitId);
		}
		int weight = jobContext.getWeight();

		// The reservation is attempted only after the status and adoption checks pass, because &&
		// short-circuits; a job that fails them never touches the tenant limit.
		if (RUNNABLE_STATUSES.contains(status) && !jobContext.isAdopted()
				&& jobRepositoryConnection.updateTenantWorkLimit(tenantWorkLimitId, serverWorkLimitId, weight)) {
			jobContext.setServerWorkLimitId(serverWorkLimitId);
		} else
			return RUNNING_STATUS_SET.contains(status)
				// adopted job had status started or steps completed
				|| (status == BatchJobStatus.STARTED || status == BatchJobStatus.STEPS_COMPLETED)
				&& jobContext.isAdopted();
		return true;
	}

	/**
	 * Turns the job context into a job instance and either starts it or reverts it; every path
	 * that does not start the job gives back the tenant weight reserved in shouldRunJob, except
	 * for adopted jobs.
	 */
	private void handleJob(BatchJobRepositoryConnection jobRepositoryConnection, BatchJobContext jobContext,
			boolean useExecutor) throws NwException {
		BatchJobFactory jobFactory = BatchJobUtils.getJobFactory(jobContext.getType());
		BatchJob job = jobFactory != null ? jobFactory.getJobInstance(jobContext) : null;
		// Without a factory or an instance, the job is marked FAILED, its reservation is released
		// and the record saved before the exception leaves the query callback.
		if (job == null) {
			jobContext.setStatus(BatchJobStatus.FAILED);
			jobContext.setSummary("Unknown job type " + jobContext.getType());
			jobRepositoryConnection.updateTenantWorkLimit(
				jobContext.getTenantWorkLimitId(), jobContext.getServerWorkLimitId(), -jobContext.getWeight());
			jobRepositoryConnection.update(jobContext);
			throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.SCHEDULER_UNKNOWN_JOB_TYPE,
				jobContext.getType());
		}
		String uniqueId = null;

		try {

			// preExecute returning false means the job is not started on this pass; its context is
			// still saved, so any changes preExecute made are kept.
			if (!job.preExecute()) {
				if (!jobContext.isAdopted()) {
					jobRepositoryConnection.updateTenantWorkLimit(
						jobContext.getTenantWorkLimitId(), jobContext.getServerWorkLimitId(), -jobContext.getWeight());
				}
				jobRepositoryConnection.update(jobContext);
				return;
			}
			uniqueId = jobContext.getUniqueId();
			// Returning here happens before the update and before capacity is reduced. The tenant
			// reservation is undone as above.
			if (!BatchAutoScalingService.getInstance().setScaleInProtection(uniqueId)) {
				if (!jobContext.isAdopted()) {
					jobRepositoryConnection.updateTenantWorkLimit(
						jobContext.getTenantWorkLimitId(), jobContext.getServerWorkLimitId(), -jobContext.getWeight());
				}
				return;
			}
			// Saving before capacity is lowered means the repository shows the job's new state
			// before it can run on another thread.
			jobRepositoryConnection.update(jobContext);

			int weight = jobContext.getWeight();
			// Capacity is lowered outside the synchronized block inside this method, but
			// processJob already holds the lock on every call.
			int cap = capacity.addAndGet(-weight);
			AutoScalingProtectionManager autoScalingProtectionManager = AutoScalingProtectionManager.getInstance();

			if (jobContext.isAdopted())
				NwServerLogger.warning(
					() -> String.format("Adopting job %s, weight %d. Capacity decreased to %d. Scale in protection = %b, other jobs = %s",
								jobContext.getUniqueId(), weight, cap, autoScalingProtectionManager.getScaleInProtection(),
								"[" + String.join(", ", jobManager.getJobIds()) + "]"));

			else if (jobContext.shouldSkipJob())
				NwServerLogger.trace(
					() -> String.format("Skipping job %s due to dependency failures, weight %d. Capacity decreased to %d." +
								" Scale in protection = %b, other jobs = %s",
								jobContext.getUniqueId(), weight, cap, autoScalingProtectionManager.getScaleInProtection(),
								"[" + String.join(", ", jobManager.getJobIds()) + "]"));
			else
				NwServerLogger.trace(() ->
					String.format("Starting job %s, weight %d. Capacity decreased to %d. Scale in protection = %b, other jobs = %s",
						jobContext.getUniqueId(), weight, cap, autoScalingProtectionManager.getScaleInProtection(),
						"[" + String.join(", ", jobManager.getJobIds()) + "]"));

			// The executor path returns right away; the inline path runs the whole job, including
			// capacity release, before the next job in the query is handled.
			if (useExecutor)
				executor.submit(() -> runJob(job));
			else
				runJob(job);

		} catch (NwException e) {
			// uniqueId is non-null only once preExecute has succeeded, so protection is released
			// only when it may have been set. Adopted jobs made no tenant reservation to undo.
			if (uniqueId != null) {
				BatchAutoScalingService.getInstance().unsetScaleInProtection(uniqueId);
			}
			if (!jobContext.isAdopted()) {
				jobRepositoryConnection.updateTenantWorkLimit(
					jobContext.getTenantWorkLimitId(), jobContext.getServerWorkLimitId(), -jobContext.getWeight());
			}
			jobRepositoryConnection.update(jobContext);

			// The failure notification is sent only when the job asked for notifications and the
			// exception left it FAILED; it uses the job's summary as message text.
			if (jobContext.isNotify() && jobContext.getStatus() == BatchJobStatus.FAILED) {

				//notification implementation
				NwNotification jobNotification = new NwNotification("Pending", "System")
					.setMessageStatus(NotificationStatus.FAILED.getLabel())
					.setNotificationType("Batch Framework")
					.setMessage(" " + jobContext.getSummary())
					.setMessageDetails(jobContext.getSummary())
					.setTenantId(jobContext.getTenantStripe())
					.setUserName(jobContext.getUser())
					.setLink(null);

				try (NwUserContext nwUserCtx = createUserContext(jobContext)) {
					sendNotification(nwUserCtx, jobNotification);
				}
			}

			// Rethrowing after the revert lets processJob's outer handler log the error.
			throw e;
		}
	}

	/**
	 * Runs one started, adopted or skipped job; its finally block always returns the job's weight
	 * to capacity and releases scale-in protection, whatever the job did.
	 */
	private void runJob(BatchJob job) {
		BatchJobContext jobContext = job.getJobContext();
		NwServerLogger.setContext("BatchJobExecutor", "BatchJobExecutor");
		NwServerLogger.setRequestId(job.getRequestId());
		if (jobContext.isVerboseLogLevel()) {
			NwServerLogger.setContextLevel(NwLevel.VERBOSE);
		}

		String jobType = jobContext.getType().getLabel();
		String telemetrySessionName = jobType + " Batch Job";
		Map<String, String> telemetrySessionDataPoints = new HashMap<>();
		telemetrySessionDataPoints.put("Job Type", jobType);
		telemetrySessionDataPoints.put("Job Summary", jobContext.getSummary());
		telemetrySessionDataPoints.put("Job Id", jobContext.getNwId());
		telemetrySessionDataPoints.put("Unique Job Id", jobContext.getUniqueId());

		// The user context and telemetry session are closed when the job ends; if creating either
		// fails, the outer catch handles the job without a user context.
		try (NwContext nwUserContext = createUserContext(jobContext);
				RealtimeTelemetrySession telemetrySession = RealtimeTelemetrySession.getInstance((NwBasicContext) nwUserContext,
					RealtimeTelemetrySession.class, telemetrySessionName, telemetrySessionDataPoints)) {

			String jcSubmissionId = jobContext.getJobCompositionSubmissionId();
			if (StringUtils.isNotEmpty(jcSubmissionId))
				nwUserContext.setProperty("JobCompositionSubmissionId", jcSubmissionId);

			try {
				if (ZoneStatusCacheManager.isZonePaused(nwUserContext, jobContext.getZone()) &&
						jobContext.getTenantStripe().equals(NwSystemContext.getSysCtx().getBaseTenant()))
					throw new NwSysZoneStatusException(
						NwSysZoneStatusException.ErrorCode.JOBS_NOT_PERMITTED_TO_RUN_DURING_ZONE_PAUSE,
						nwUserContext.getZone());

				// The job is registered with the manager only after the zone check, and the inner
				// finally always removes it again.
				jobManager.addJob(job);
				NwServerLogger.setContext(nwUserContext.getTenant(), nwUserContext.getUser(),
					nwUserContext.getZone(), nwUserContext.isForceLoglevel());

				processJobDataMappings(nwUserContext, jobContext);

				// Adopted jobs go through doAdoption, jobs whose dependencies failed are skipped
				// with that status, and only the rest run execute.
				if (jobContext.isAdopted())
					doAdoption(nwUserContext, job);
				else if (jobContext.shouldSkipJob())
					doDependencyFailure(nwUserContext, job);
				else {
					job.execute(nwUserContext);
				}
			} catch (Throwable ex) {
				NwServerLogger.warning(() -> String.format(
					"Batch job threw an Exception or Error. Job nwid = %s, job type = %s, user = %s, adopted = %b.",
					jobContext.getNwId(), jobContext.getType(), jobContext.getCreatedByUser(), jobContext.isAdopted()
				), ex);
				// Any Throwable, Errors included, is passed to the job so it can record a final
				// status before the finally blocks act on that status.
				job.handleThrowable(ex);
			} finally {
				jobManager.removeJob(job);
				// A job left in PROCESSING keeps a running status, so the adoption poll may pick
				// it up again later.
				if (jobContext.getStatus() == BatchJobStatus.PROCESSING) {
					NwServerLogger.warning(() -> String.format(
						"Batch job implementation left status = Processing, this job will get adopted. "
						+ "Job nwid = %s, job type = %s, user = %s, adopted = %b.",
						jobContext.getNwId(), jobContext.getType(), jobContext.getCreatedByUser(), jobContext.isAdopted()));
				}
				// Skipped jobs get no end-of-job notification or business event; a failure in
				// either is logged and does not affect the release of capacity.
				if (!jobContext.shouldSkipJob()) {
					try {
						sendNotification(job, nwUserContext);
						queueBusinessEvent(job);
					} catch (Throwable e) {
						NwServerLogger.error(() -> "Job end send notification failed", e);
					}
				}
			}

		} catch (Throwable ex) {
			// Reached when the user context or telemetry session cannot be built, so the
			// notification falls back to the localized messages without a user context.
			NwServerLogger.error(() -> "NwContext create failed trying to run job", ex);
			job.handleThrowable(ex);
			jobManager.removeJob(job);
			try {
				sendNotification(job, null);
			} catch (Throwable e) {
				NwServerLogger.error(() -> "Job end send notification failed", e);
			}
		} finally {
			// Only a terminal status triggers re-resolution of the jobs waiting on this one, via
			// the two-argument handleJobDependencies overload.
			if (BatchJobStatus.getTerminalJobStatuses().contains(jobContext.getStatus())) {
				try (NwContext sysCtx = NwSystemContext.getSysCtx()) {
					jobRepository.updateDependentJobs(sysCtx, jobContext.getNwId(), jobContext.getCreatedDateRaw(),
						this::handleJobDependencies);
				} catch (NwException e) {
					NwServerLogger.error("Failed to update dependent job statuses", e);
				}
			}
			// Same lock as the polls, so a weight of 100 returned here, say taking 300 back to
			// 400, is seen whole by the next poll.
			synchronized (capacity) {
				int weight = job.getJobContext().getWeight();
				int cap = capacity.addAndGet(weight);
				BatchAutoScalingService.getInstance().unsetScaleInProtection(jobContext.getUniqueId());
				boolean scaleInProtection = BatchAutoScalingService.getInstance().needsScaleInProtection();
				if (jobContext.isAdopted())
					NwServerLogger.warning(
						() -> String.format("Completed adopted job %s, weight %d. Capacity increased to %d. Scale in protection = %b, other jobs = %s",
									jobContext.getUniqueId(), weight, cap, scaleInProtection,
									"[" + String.join(", ", jobManager.getJobIds()) + "]"));
				else if (jobContext.shouldSkipJob())
					NwServerLogger.trace(
						() -> String.format("Completed skipped job %s, weight %d. Capacity increased to %d. Scale in protection = %b, other jobs = %s",
									jobContext.getUniqueId(), weight, cap, scaleInProtection,
									"[" + String.join(", ", jobManager.getJobIds()) + "]"));
				else
					NwServerLogger.trace(() -> String.format(
						"Completed job %s, weight %d. Capacity increased to %d. Scale in protection = %b, other jobs = %s",
						jobContext.getUniqueId(), weight, cap, scaleInProtection, "[" + String.join(", ", jobManager.getJobIds()) + "]"));
			}
			NwServerLogger.setRequestId(null);
		}
	}

	/**
	 * Callback for updateDependentJobs: only jobs still on HOLD are resolved, and the record is
	 * saved only when every dependency has finished and the job moved to PENDING.
	 */
	private void handleJobDependencies(BatchJobRepositoryConnection jobRepositoryConnection,
			BatchJobContext jobContext) throws NwException {
		// Only jobs still on hold need their dependencies resolved
		if (jobContext.getStatus() != BatchJobStatus.HOLD) {
			return;
		}
		CloudServers svrDetails = CloudServers.createSvrDetails(ConfigProperties.getServerId());
		List<String> zones = svrDetails != null ? svrDetails.getServerZones() : null;
		// Zones are read again here, since this runs on an executor thread outside any poll.
		if (handleJobDependencies(jobRepositoryConnection, jobContext, zones)) {
			jobRepositoryConnection.update(jobContext);
		}
	}

	/**
	 * Allows a job to be adopted while its adoption count is at most the BatchJobMaxAdoptions
	 * property (default 10); with the default, a count of 11 throws instead.
	 */
	private static void doAdoption(NwContext nwUserContext, BatchJob job) throws NwException {
		BatchJobContext jobContext = job.getJobContext();
		int maxTries = ConfigProperties.getProperty(Integer.class, "BatchJobMaxAdoptions", 10);

		if (jobContext.getAdoptionCount() <= maxTries) {
			if (jobContext.shouldSkipJob()) {
				doDependencyFailure(nwUserContext, job);
			} else {
				job.adoptOrphan(nwUserContext);
			}
		} else {
			throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.BATCH_JOB_MAX_ADOPTIONS_EXCEEDED,
				jobContext.getNwId(), jobContext.getStatus(), maxTries);
		}
	}

	/**
	 * Records a framework error naming the dependency outcome, lets the job react, and then gives
	 * the job that outcome as its own status.
	 */
	private static void doDependencyFailure(NwContext nwUserContext, BatchJob job) {
		BatchJobContext jobContext = job.getJobContext();
		BatchJobStatus dependencyStatus = jobContext.getDependencyStatus();
		jobContext.addError(new FrameworkBatchJobError(String.format("Skipping this job due to %s dependencies",
			dependencyStatus)));
		job.onDependencyFailure(nwUserContext);
		// The status is set after onDependencyFailure, so a FAILED, STOPPED or WARNING dependency
		// becomes the job's final status whatever the callback set.
		jobContext.setStatus(dependencyStatus);
	}

	/**
	 * Copies values into the job's parameters before it runs; a mapping takes another job's result
	 * when both source job id and key are set, and its literal value otherwise.
	 */
	private void processJobDataMappings(NwContext nwUserContext, BatchJobContext jobContext) throws NwException {
		List<BatchJobDataMapping> dataMappings = jobContext.getDataMappings();
		if (dataMappings == null || dataMappings.isEmpty()) {
			return;
		}
		for (BatchJobDataMapping dataMapping : dataMappings) {

			String jobId = dataMapping.getFromBatchJobId();
			String fromKey = dataMapping.getFromKey();

			Object value;
			// Both fields must be non-empty; a mapping with only one of them uses its literal
			// value.
			if (StringUtils.isNotEmpty(jobId) && StringUtils.isNotEmpty(fromKey)) {
				value = jobRepository.query(nwUserContext, jobId).getJobResults().getValue(fromKey);
			} else {
				value = dataMapping.getFromValue();
			}
			boolean successfullyMappedValue = jobContext.getParameters().setValue(dataMapping.getToKey(), value);
			if (!successfullyMappedValue) {
				throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.DATA_MAPPING_FAILED_TO_SET_VALUE,
					dataMapping.getToKey(), String.valueOf(value));
			}
		}
	}

	/**
	 * Builds the end-of-job notification from the job when a user context exists and from
	 * localized fallback text without a link when it does not; nothing is sent unless the job's
	 * sendNotification returns true.
	 */
	static void sendNotification(BatchJob job, NwContext userContext) throws NwException {
		BatchJobContext jobContext = job.getJobContext();

		String message;
		String detail;
		String link = null;

		if (userContext != null) {
			message = job.getNotificationMessage(userContext);
			detail = job.getNotificationDetails(userContext);
			link = job.getNotificationLink(userContext);
		} else {
			message = NwMessageUtils.getLocalizedMessage("batchjobmessages", "NO_USER_CONTEXT_MESSAGE");
			detail = NwMessageUtils.getLocalizedMessage("batchjobmessages", "NO_USER_CONTEXT_DETAIL");
		}

		String tenant = jobContext.getTenantStripe();
		String user = jobContext.getUser();

		//notification implementation
		NwNotification jobNotification = new NwNotification("Pending", "System")
			.setMessageStatus(job.getNotificationStatus().getLabel())
			.setNotificationType(jobContext.getType().getLabel())
			.setMessage(" " + message)
			.setMessageDetails(detail)
			.setTenantId(tenant)
			.setUserName(user)
			.setLink(link);

		// Queued messages are only sent when a user context exists, because message queuing
		// requires one.
		if (job.sendNotification()) {
			sendNotification(userContext, jobNotification);
			if (userContext != null) {
				queueMessageIfSpecified(jobNotification, jobContext, userContext);
			}
		}
	}

	/**
	 * Sends once to the job's tenant and, when the user's own record names another tenant, sends
	 * again to that tenant.
	 */
	private static void sendNotification(NwContext nwCtx, NwNotification jobNotification) throws NwException {
		ServerNotification.sendNotification(nwCtx, NwDataUtils.objectToDocument(jobNotification));

		// Also deliver the notification to the tenant on the user's record when it differs from the job's tenant
		String userRecordTenant = AuthenticationHandler.getUserRecord(jobNotification.getUserName()).getString("nwTenantStripe");

		// The notification object is changed in place, so a message queued afterwards by
		// queueMessageIfSpecified carries the user record's tenant.
		if (!StringUtils.equals(jobNotification.getTenantId(), userRecordTenant)) {
			jobNotification.setTenantId(userRecordTenant);
			ServerNotification.sendNotification(nwCtx, NwDataUtils.objectToDocument(jobNotification));
		}
	}

	/**
	 * Queues the notification as a message only when the job names a message definition; the whole
	 * notification document goes under the NotificationPayload key.
	 */
	private static void queueMessageIfSpecified(NwNotification jobNotification, BatchJobContext jobContext,
			NwContext userContext) throws NwException {

		String messageDefinitionName = jobContext.getNotificationMessageDefName();

		if (StringUtils.isEmpty(messageDefinitionName)) {
			return;
		}

		Document messagePayloadEntry = NwDataUtils.objectToDocument(jobNotification);

		MessagePayload messagePayload = new MessagePayload("NotificationPayload", Map.of("NotificationPayload", "NotificationPayload"),
			Map.of("NotificationPayload", messagePayloadEntry));

		MessageQueueRequest req = new MessageQueueRequest(messageDefinitionName, messagePayload);

		MessageFramework.queueMessage(userContext, req);
	}

	/**
	 * Current unreserved weight, read without taking the capacity lock.
	 */
	int getCapacity() {
		return capacity.get();
	}

	/**
	 * Enable/disable orphaned job checking.
	 */
	public void setCheckForOrphanedJobs(boolean check) {
		checkForOrphanedJobs = check;
		if (checkForOrphanedJobs) {
			NwServerLogger.info(() -> "Orphaned job checking is enabled.");
		} else {
			NwServerLogger.info(() -> "Orphaned job checking is disabled. To enable locally, start with the "
				+ ConfigProperties.NwArgs.NW_BATCH_ORPHAN_DEBUG + " flag.");
		}
	}

	/**
	 * Replaces executors that shutdown has closed; the polls are not rescheduled here, so start
	 * has to be called again afterwards.
	 */
	void reinit() {
		if (scheduler.isShutdown()) {
			scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("BatchJobScheduler-"));
		}
		if (executor.isShutdown()) {
			// The maximum is the whole budget, as in the constructor, whatever weight running jobs
			// still hold.
			executor = new ThreadPoolExecutor(threadCount, threadCount * 100, 1L, TimeUnit.MINUTES,
				new SynchronousQueue<>(), new NamedThreadFactory("BatchJobExecutor-"));
		}
	}

	/**
	 * Raises each configured business event whose trigger matches the job's current status; a
	 * notification without a trigger is given ON_TERMINAL_STATUS and is then compared like the
	 * others.
	 */
	static void queueBusinessEvent(BatchJob job) {
		BatchJobContext jobContext = job.getJobContext();
		List<BatchJobEventNotification> jobEventNotifs = jobContext.getJobEventNotifications();

		if (CollectionUtils.isNotEmpty(jobEventNotifs)) {
			Set<BatchJobEvent> events = BatchJobEvent.getEventsForStatus(jobContext.getStatus());
			if (!events.isEmpty()) {
				for (BatchJobEventNotification jobEventNotif : jobEventNotifs) {

					if (jobEventNotif.getBatchJobEvent() == null)
						jobEventNotif.setBatchJobEvent(BatchJobEvent.ON_TERMINAL_STATUS);

					if (events.contains(jobEventNotif.getBatchJobEvent())) {
						// Each event gets its own user context, committed right after queueing; a
						// failure is logged and the loop goes on to the next notification.
						try (NwContext nwUserCtx = createUserContext(jobContext)) {
							Document payload = new Document("BatchJobContext", NwDataUtils.objectToDocument(jobContext));
							BusinessEvent busEvent = new BusinessEvent(jobEventNotif.getBusinessEventName(), payload);
							BusinessEventService.getService().queueBusinessEvent((NwBasicContext) nwUserCtx, busEvent);
							nwUserCtx.commit();
						} catch (NwException e) {
							NwServerLogger.warning("Error queueing Business Event " + jobEventNotif.getBatchJobEvent().toString()
								+ " for Batch Job with NwId " + "[" + jobContext.getNwId() + "]");
						}
					}
				}
			}
		}
	}

	/**
	 * Builds an asynchronous user context from the job's user, tenant, zone and security flags,
	 * with the job's NwId as transaction id and a random UUID as its name.
	 */
	private static NwUserContext createUserContext(BatchJobContext jobContext) throws NwException {
		return new NwUserContextBuilder(jobContext.getUser())
			.setTenant(jobContext.getTenantStripe())
			.setZone(jobContext.getZone())
			.setLifecycle(jobContext.getLifecycle())
			.setForceLoglevel(jobContext.isVerboseLogLevel())
			.setIsWorkflowAutoHandler(jobContext.isWorkflowAutoHandler())
			.setFullAccessRead(jobContext.isFullAccessRead())
			.setFullAccessUpdate(jobContext.isFullAccessUpdate())
			.setSkipAllSecurity(jobContext.isSkipAllSecurity())
			.setSkipRowSecurity(jobContext.isSkipRowSecurity())
			.setAsyncType(true)
			.setTxId(jobContext.getNwId())
			.cancelLongRunningLb(false)
			.setPerformanceTrackingSessionId(jobContext.getPerformanceTrackingSessionId())
			.setName(UUID.randomUUID().toString())
			.build();
	}
}
