package net.sysaza.batch;

import java.time.Duration;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Each and every class extending {@link BatchJobParameters} needs to have a non-abstract
 * subclass of this interface to implement the job logic.
 *
 */
public interface BatchJob {

	@NonNull
	BatchJobContext getJobContext();

	/**
	 * Checks the context of this job.
	 * @return true if the context has been assessed as legal and false otherwise
	 */
	boolean checkJobContext();

	/**
	 * This hook will be invoked just before running the job provided that the job context
	 * provides required data, it does not handle validations of the input context which
	 * at this point has already been trusted for execution and thus, these validation
	 * errors will not be captured here, hence why the throwing exception. If any such
	 * validations are needed, they would need to be performed in the {@link #checkJobContext()}
	 * hook instead.
	 * @throws NwException when something goes wrong during execution of this hook, for example,
	 * in including some function call that may perform validations.
	 */
	boolean preExecute() throws NwException;

	void execute(@NonNull NwContext nwContext) throws NwException;

	@NonNull
	BatchJobContext postExecute(@NonNull BatchJobContext jobContext);

	@NonNull
	NotificationStatus getNotificationStatus();

	@NonNull
	String getNotificationMessage(@NonNull NwContext nwContext);

	@NonNull
	String getNotificationDetails(@NonNull NwContext nwContext);

	/**
	 * Null by default, meaning the notification carries no link. Override to supply one.
	 */
	default String getNotificationLink(@NonNull NwContext nwContext) {
		return null;
	}

	@NonNull
	String getRequestId();

	boolean sendNotification();

	void handleThrowable(@NonNull Throwable throwable);

	@NonNull
	Duration orphanTimeout();

	void adoptOrphan(@NonNull NwContext nwUserContext) throws NwException;

	/**
	 * Does nothing by default. Override to react when a job this one depends on fails.
	 */
	default void onDependencyFailure(@NonNull NwContext nwUserContext) {
	}

}
