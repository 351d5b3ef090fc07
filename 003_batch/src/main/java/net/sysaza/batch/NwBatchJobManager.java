/*
 * Tracks the batch jobs on this server and keeps their database records in step through one
 * background thread. Jobs enter through addJob and leave through removeJob, which runs the job's
 * post-execute step and gives its weight back to the work limits. Serial jobs also get a cached
 * context that is polled every delay seconds, and stop requests or verbose-log changes found in
 * the database are later pushed into the live job by updateJob.
 */
package net.sysaza.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwLevel;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NwBatchJobManager implements BatchJobManager {

	private final BatchJobRepository jobRepository;
	/**
	 * Every registered job, keyed by its context's unique id; jobContextCache holds only the
	 * serial ones.
	 */
	private final ConcurrentMap<String, BatchJob> jobs;
	/**
	 * The write lock is for adding and removing jobs, and the read lock is for lookups and the
	 * whole polling pass, so a job cannot vanish while a pass is updating it.
	 */
	private final ReentrantReadWriteLock jobsLock;
	private final ConcurrentMap<String, BatchJobContext> jobContextCache;
	private final Set<String> updateLogging;
	private final int delay;

	private ScheduledExecutorService scheduler;
	private Future<?> updateJobHandle;

	NwBatchJobManager(final BatchJobRepository jobRepository, final int delay) {
		this.jobRepository = jobRepository;
		this.jobs = new ConcurrentHashMap<>();
		this.jobsLock = new ReentrantReadWriteLock();
		this.jobContextCache = new ConcurrentHashMap<>();
		// Ids of jobs whose verbose log level changed and still has to be applied
		this.updateLogging = ConcurrentHashMap.newKeySet();
		this.scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("BatchJobManager-"));

		this.delay = delay;
	}

	public void start() {
		// A task is scheduled only when none is live, so repeated calls do not stack polling
		// tasks. Each pass starts delay seconds after the previous one ends.
		if (updateJobHandle == null || updateJobHandle.isDone()) {
			updateJobHandle = scheduler.scheduleWithFixedDelay(this::updateJobContextCache, delay, delay, TimeUnit.SECONDS);
			NwServerLogger.info(() -> String.format("Batch job manager started with delay %d seconds", delay));
		}
	}

	public void stop() {
		if (updateJobHandle != null) {
			updateJobHandle.cancel(false);
			updateJobHandle = null;
			NwServerLogger.info(() -> "Batch job manager stopped");
		}
	}

	public void shutdown(final long timeout, final @NonNull TimeUnit unit) {
		// Polling is cancelled first so no new pass is queued, then the executor is handed to
		// ShutdownRunner with the given timeout.
		stop();
		new ShutdownRunner("Batch job manager", scheduler, timeout, unit).run();
	}

	public int getDelay() {
		return delay;
	}

	@Override
	public void addJob(final @NonNull BatchJob job) {
		jobsLock.writeLock().lock();
		try {
			final BatchJobContext jobContext = job.getJobContext();
			final String uniqueId = jobContext.getUniqueId();

			jobs.put(uniqueId, job);
			if (job instanceof SerialBatchJob) {
				// Only serial jobs have their context cached for status updates
				jobContextCache.put(uniqueId, jobContext);
			}
			NwServerLogger.trace(() -> "Job added: " + jobContext.toString());
		} finally {
			jobsLock.writeLock().unlock();
		}
	}

	@Override
	public void removeJob(final @NonNull BatchJob job) {
		jobsLock.writeLock().lock();
		try {
			final BatchJobContext jobContext = job.getJobContext();
			final String uniqueId = jobContext.getUniqueId();
			// Clearing the maps keeps later polling passes away from this job, and the held write
			// lock keeps a pass from running at the same time.
			updateLogging.remove(uniqueId);
			jobContextCache.remove(uniqueId);
			jobs.remove(uniqueId);

			try (final NwContext nwContext = NwSystemContext.getSysCtx()) {
				// The database copy of the job goes through postExecute, and the result lowers its
				// tenant and server work limits by its weight and is then saved.
				jobRepository.query(nwContext, jobContext.getNwId(), (jobRepositoryConnection, dbJobContext) -> {
					// Job can get updated here
					final BatchJobContext finalJobContext = job.postExecute(dbJobContext);
					jobRepositoryConnection.updateTenantWorkLimit(finalJobContext.getTenantWorkLimitId(), finalJobContext.getServerWorkLimitId(),
							-finalJobContext.getWeight());
					jobRepositoryConnection.update(finalJobContext);
				});
			} catch (final Exception e) {
				NwServerLogger.error(() -> "Remove job database update failed", e);
			}

			NwServerLogger.trace(() -> "Job removed: " + job.getJobContext());
		} finally {
			jobsLock.writeLock().unlock();
		}
	}

	public void updateJob(final @NonNull BatchJob job) {
		final BatchJobContext jobContext = job.getJobContext();
		// computeIfPresent does nothing for jobs that are not cached, which are the non-serial
		// ones. Returning jobContext makes the live context the cached entry that later polls work
		// on.
		jobContextCache.computeIfPresent(jobContext.getUniqueId(), (uniqueId, cachedJobContext) -> {

			// Only a live PROCESSING status is moved to STOPPING, and any other status is left as
			// it is.
			if (cachedJobContext.getStatus() == BatchJobStatus.STOPPING && jobContext.getStatus() == BatchJobStatus.PROCESSING) {
				// The job is being set to stop
				jobContext.setStatus(BatchJobStatus.STOPPING);
			}

			// remove returns true once for each change flagged by a poll, so the log level is
			// reapplied only after the database value changed.
			if (updateLogging.remove(uniqueId)) {
				// Set updated log level (in case it happens to be changed without stopping and restarting)
				final boolean cachedVerboseLogLevel = cachedJobContext.isVerboseLogLevel();
				NwServerLogger.setContextLevel(cachedVerboseLogLevel ? NwLevel.VERBOSE : ConfigProperties.getLogLevel());
				// Update the 'context' of the job
				jobContext.setVerboseLogLevel(cachedVerboseLogLevel);
			}
			return jobContext;
		});
	}

	@Override
	public @NonNull Set<String> getJobIds() {
		this.jobsLock.readLock().lock();
		try {
			return Set.copyOf(jobs.keySet());
		} finally {
			this.jobsLock.readLock().unlock();
		}
	}

	public void stopAllJobs() {
		this.jobsLock.readLock().lock();
		try {
			// Only cached serial jobs are marked, and the immediate poll afterwards writes
			// STOPPING to the database without waiting for the next scheduled pass.
			this.jobContextCache.forEach((uniqueId, cachedJobContext) -> {
				if (cachedJobContext.getStatus() == BatchJobStatus.PROCESSING) {
					// The job should be set for stopping
					cachedJobContext.setStatus(BatchJobStatus.STOPPING);
					cachedJobContext.setSummary("Stopping job due to server shutdown");
					NwServerLogger.warning(() -> "Job stopping due to server shutdown. " + cachedJobContext.toString());
				}
			});
			updateJobContextCache();
		} finally {
			this.jobsLock.readLock().unlock();
		}
	}

	public void failAllJobs() {
		final List<BatchJob> jobList;
		this.jobsLock.readLock().lock();
		try {
			// The jobs are copied under the read lock because removeJob needs the write lock,
			// which a thread holding the read lock cannot acquire.
			jobList = new ArrayList<>(this.jobs.values());
		} finally {
			this.jobsLock.readLock().unlock();
		}

		// Iterate over jobs list outside of lock
		jobList.forEach(job -> {
			// Parallel jobs are judged by their step status. Other jobs fail from PROCESSING or
			// from STOPPING, so a job already asked to stop is still recorded as failed.
			if (job instanceof ParallelBatchJob) {
				final BatchStepContext stepContext = ((ParallelBatchJob) job).getStepContext();
				if (stepContext.getStatus() == BatchJobStatus.PROCESSING) {
					// Update the step context (not the parent job context)
					stepContext.setStatus(BatchJobStatus.FAILED);
					stepContext.setSummary("Step failed due to server shutdown");
					NwServerLogger.warning(() -> String.format("Step failed due to server shutdown. Job nwId %s, step %s", job.getJobContext().getNwId(),
							stepContext.toString()));
				}
			} else {
				final BatchJobContext jobContext = job.getJobContext();
				if (jobContext.getStatus() == BatchJobStatus.PROCESSING || jobContext.getStatus() == BatchJobStatus.STOPPING) {
					// The job should be set for failed - not stopped
					jobContext.setStatus(BatchJobStatus.FAILED);
					jobContext.setSummary("Job failed due to server shutdown");
					NwServerLogger.warning(() -> "Job failed due to server shutdown. " + jobContext.toString());
				}
			}

			// Allow the job to do a post execute and remove it from the job manager queue
			removeJob(job);
		});
	}

	private void updateJobContextCache() {

		// The read lock keeps addJob and removeJob out while the cache is consumed
		this.jobsLock.readLock().lock();
		try {
			NwServerLogger.setContext("BatchJobManager", "BatchJobManager");

			try (final NwContext nwContext = NwSystemContext.getSysCtx()) {
				this.jobContextCache.forEach((uniqueId, cachedJobContext) -> {
					try {
						// Each cached job is read and saved back within one query callback, and a
						// failure for one job is logged before moving on to the next.
						this.jobRepository.query(nwContext, cachedJobContext.getNwId(), (jobRepositoryConnection, dbJobContext) -> {
							if (dbJobContext.getStatus() == BatchJobStatus.STOPPING && cachedJobContext.getStatus() == BatchJobStatus.PROCESSING) {
								// The job is being set to stop
								cachedJobContext.setStatus(BatchJobStatus.STOPPING);
							}

							final boolean dbVerboseLogLevel = dbJobContext.isVerboseLogLevel();
							if (dbVerboseLogLevel != cachedJobContext.isVerboseLogLevel()) {
								// Update the cached 'context' of the job with the new value
								cachedJobContext.setVerboseLogLevel(dbVerboseLogLevel);
								updateLogging.add(uniqueId);
							}

							cachedJobContext.updateRunTime();
							// The heartbeat uses the job's own orphan timeout, looked up in the
							// job map that the held read lock keeps in step with the cache.
							cachedJobContext.updateHeartbeat(getJob(uniqueId).orphanTimeout());
							jobRepositoryConnection.update(cachedJobContext);
						});
					} catch (final NwException e) {
						NwServerLogger.error(() -> "Update job cache query failed", e);
					}
				});
			} catch (final Exception e) {
				NwServerLogger.error(() -> "Update job cache get system nwContext failed", e);
			}
		} finally {
			this.jobsLock.readLock().unlock();
		}
	}

	public BatchJob getJob(final String uniqueId) {
		this.jobsLock.readLock().lock();
		try {
			return this.jobs.get(uniqueId);
		} finally {
			this.jobsLock.readLock().unlock();
		}
	}

	void reinit() {
		// The executor is replaced only after shutdown, since a shut-down executor cannot schedule
		// again, and start must still be called to resume polling.
		if (scheduler.isShutdown()) {
			scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("BatchJobManager-"));
		}
	}
}
