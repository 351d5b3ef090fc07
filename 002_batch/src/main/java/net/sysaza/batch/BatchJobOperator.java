package net.sysaza.batch;

import java.util.Set;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface BatchJobOperator {

	/**
	 * Use to submit a new job to the NW Repository and hence to be processed by the batch jobs module.
	 * @param jobContext - Job context to be submitted
	 * @return jobRequestId - submitted job request Id
	 *
	 * @throws NwException
	 *             if something goes wrong while initializing the job
	 */
	@NonNull
	String submit(@NonNull BatchJobContext jobContext) throws NwException;

	/**
	 * Overloaded method to choose whether the insert is committed at once. With false, it is left
	 * to whoever commits the connection.
	 */
	@NonNull
	String submit(@NonNull BatchJobContext jobContext, boolean commit) throws NwException;

	/**
	 * Use to submit a new job provided a target jobs database.
	 * @param jobContext - Job context to be submitted
	 * @param targetJobsDb - Target jobs database to be used to persist the job
	 * @return jobRequestId- submitted job request Id
	 *
	 * @throws NwException
	 *             if something goes wrong while initializing the job
	 */
	@NonNull
	String submit(@NonNull BatchJobContext jobContext, CloudDatabases targetJobsDb) throws NwException;

	/**
	 * Overloaded method to choose whether the insert is committed at once.
	 */
	@NonNull
	String submit(@NonNull BatchJobContext jobContext, CloudDatabases targetJobsDb, boolean commit) throws NwException;

	/**
	 * Supports manual re-submission of a failed job.
	 */
	@NonNull
	String resubmit(@NonNull NwContext nwUserContext, @NonNull String jobId) throws NwException;

	/**
	 * The overload with stopDependencies can also stop the jobs that depend on this one. This one
	 * stops only the given job.
	 */
	BatchJobContext stop(@NonNull NwContext nwUserContext, @NonNull String jobId) throws NwException;

	BatchJobContext stop(@NonNull NwContext nwUserContext, @NonNull String jobId, boolean stopDependencies) throws NwException;

	/**
	 * Toggles verbose logging of the given job.
	 */
	BatchJobContext toggleVerboseLogging(@NonNull NwContext nwUserContext, @NonNull String jobId) throws NwException;

	/**
	 * Overloaded method to support waiting for jobs without a target jobs database.
	 */
	default @NonNull Set<BatchJobContext> waitForJobs(@NonNull NwContext nwCtx, @NonNull BatchJobWaitConfiguration waitConfiguration) {
		// Passes null as the target database, so the three-argument version has to accept a null
		// targetJobsDb.
		return waitForJobs(nwCtx, null, waitConfiguration);
	}

	/**
	 * targetJobsDb may be null, because the default overload passes null.
	 */
	@NonNull
	Set<BatchJobContext> waitForJobs(@NonNull NwContext nwUserContext, CloudDatabases targetJobsDb, @NonNull BatchJobWaitConfiguration waitConfiguration);

	void addListener(@NonNull Listener listener);

	void removeListener(@NonNull Listener listener);

	/**
	 * Every callback has an empty default, so an implementation overrides only the ones it needs.
	 */
	interface Listener {

		default void afterSubmit(@NonNull BatchJobContext jobContext, @NonNull String jobId) {
		}

	}

}
