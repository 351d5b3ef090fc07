package net.sysaza.batch;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.autoscaling.AutoScalingProtectionManager;
import net.sysaza.autoscaling.AutoScalingService;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class provides the implementation of {@link AutoScalingService} interface for applying autoScaling based on batch jobs.
 */
public final class BatchAutoScalingService implements AutoScalingService {

	/**
	 * The constructor runs before JOB_REPOSITORY is assigned in the static block, so it must not
	 * use the repository. Loading this class calls BatchRuntime.getServices(), so the batch
	 * runtime has to be available first.
	 */
	private static final BatchAutoScalingService INSTANCE;

	private static final BatchJobRepository JOB_REPOSITORY;

	static {
		INSTANCE = new BatchAutoScalingService();
		JOB_REPOSITORY = BatchRuntime.getServices().getRepository();
	}

	public static BatchAutoScalingService getInstance() {
		return INSTANCE;
	}

	/**
	 * The repository query filters on status labels, not on enum values. Static fields initialise
	 * in textual order, so this list is set only after INSTANCE has been built.
	 */
	private static final List<String> COUNTED_STATUSES = Stream.of(BatchJobStatus.SUBMITTED, BatchJobStatus.PENDING, BatchJobStatus.STARTED)
			.map(BatchJobStatus::getLabel).collect(Collectors.toList());

	// The set of jobs which require scale-in protection
	private final Set<String> protectedJobIds = ConcurrentHashMap.newKeySet();

	// Time when the next scale error message may be emitted
	private Instant nextScaleErrorMessage = Instant.EPOCH;

	// Only one instance of this class is created (singleton)
	private BatchAutoScalingService() {
	}

	@Override
	public int getAutoScalingFactor() throws NwException {
		// Configuration of the current server
		final CloudServers cloudServers = CloudServers.createSvrDetails(ConfigProperties.getServerId());
		if (null == cloudServers) {
			throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.AUTO_SCALING_NO_SERVER_CONFIG, ConfigProperties.getServerId());
		}

		final int genAllWeight = cloudServers.getAsyncGenAllWeight();
		final int ageWeight = cloudServers.getAsyncAgeWeight();
		// Verify weight settings
		if (genAllWeight < 0 || ageWeight < 0) {
			throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.AUTO_SCALING_BAD_WEIGHT, genAllWeight, ageWeight);
		}

		final int ageUnit = cloudServers.getAsyncAgeUnit();
		if (ageUnit < 1) {
			throw new NwSysBatchJobException(NwSysBatchJobException.ErrorCode.AUTO_SCALING_BAD_AGE_UNIT, ageUnit);
		}

		// What is happening with our settings ...
		NwServerLogger.trace(() -> String.format("AutoScaling: genAllWeight = %d, ageUnit = %d, ageWeight = %d", genAllWeight, ageUnit, ageWeight));

		// Count the jobs in this server's zones for the job types known to the scheduler
		final List<String> zones = cloudServers.getServerZones();
		final List<String> jobTypes = BatchRuntime.getServices().getScheduler().getJobTypes();

		final Set<BatchJobContext> jobContexts = JOB_REPOSITORY.query(NwSystemContext.getSysCtx(), zones, jobTypes, COUNTED_STATUSES);

		final Instant now = Instant.now();
		// The factor is a weighted sum, not a job count. STARTED jobs each add the flat
		// genAllWeight, while queued jobs add more the longer they have waited.
		final int count = jobContexts.stream().mapToInt(jobContext -> {
			if (jobContext.getStatus() == BatchJobStatus.STARTED) {
				// Has already been started, use the flat 'genAll' weight
				return genAllWeight;
			}
			// Otherwise weight the job increasingly by its age in ageUnit blocks
			final Instant created = Instant.parse(jobContext.getCreatedDateRaw());
			// The cast applies to getSeconds() before the division. For example, with ageUnit 60 a
			// job created 150 seconds ago gives 2 units.
			final int units = (int) Duration.between(created, now).getSeconds() / ageUnit;
			// The +1 means a job younger than one ageUnit still adds ageWeight instead of 0. For
			// example, 2 units with ageWeight 5 gives 15.
			return (units + 1) * ageWeight;
		}).sum();

		final int scaleErrorThreshold = cloudServers.getAsyncScaleErrorThreshold();
		// Logging is the only effect of crossing the threshold, and the returned factor is
		// unchanged.
		if (count >= scaleErrorThreshold) {
			// Warn when the autoScaling factor reaches the error threshold, since jobs may not be getting started
			if (now.isAfter(nextScaleErrorMessage)) {
				NwServerLogger.warning(() -> String.format("AutoScaling: factor %d exceeded error threshold %d, CHECK FOR JOBS NOT STARTING",
						count, scaleErrorThreshold));
				// Postpone next error message, to avoid spamming the logs
				nextScaleErrorMessage = now.plus(Duration.ofSeconds(cloudServers.getAsyncScaleErrorWait()));
			} else {
				NwServerLogger.trace(() -> String.format("AutoScaling: factor %d exceeded error threshold %d, however ERROR level message was throttled",
						count, scaleErrorThreshold));
			}
		} else {
			NwServerLogger.trace(() -> String.format("AutoScaling: factor %d below error threshold %d", count, scaleErrorThreshold));
		}

		NwServerLogger.trace(() -> String.format("AutoScaling: raw batch job count = %d, weighted batch job count = %d", jobContexts.size(), count));

		return count;
	}

	@Override
	public boolean needsScaleInProtection() {
		// Protection stays on while at least one job id is registered, so every set needs a
		// matching unset.
		return !protectedJobIds.isEmpty();
	}

	@Override
	public Map.Entry<String, String> onShutdownNotify() {
		final BatchServiceFactory services = BatchRuntime.getServices();
		// Stop new jobs from being scheduled
		services.getScheduler().stop();
		// Collect the names of currently running jobs, if any
		final Set<String> jobIds = services.getManager().getJobIds();
		NwServerLogger.info(() -> "AutoScaling: Batch job ids running at shutdown notify: [ " + String.join(", ", jobIds) + " ]");
		// Return the running job count as a key/value pair
		return Map.entry("JobCount", Integer.toString(jobIds.size()));
	}

	@Override
	public void onShutdownUndo() {
		// Restart the scheduler
		BatchRuntime.getServices().getScheduler().start();
	}

	// Methods for (un)setting a jobId for ScaleInProtection

	boolean setScaleInProtection(final @NonNull String jobId) throws NwException {
		NwDebugUtils.requireNonEmpty(jobId, "jobId must be provided");
		// The add runs through the protection manager, and its result is returned. A duplicate id
		// leaves the set unchanged.
		return AutoScalingProtectionManager.getInstance().setScaleInProtection(() -> protectedJobIds.add(jobId));
	}

	void unsetScaleInProtection(final @NonNull String jobId) {
		NwDebugUtils.requireNonEmpty(jobId, "jobId must be provided");
		// Removing an id that is not present has no effect.
		protectedJobIds.remove(jobId);
	}
}
