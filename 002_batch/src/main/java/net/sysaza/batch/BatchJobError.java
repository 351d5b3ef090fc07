package net.sysaza.batch;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Classes implementing this interface contain a detailed description of the last error occurred
 * during execution of a batch job.
 *
 */
public interface BatchJobError extends Serializable {

	@NonNull
	String getMessage();

	/**
	 * The class of the throwable behind the error, or null when there was none.
	 */
	@Nullable
	String getClassName();

	@Nullable
	List<String> getStackTrace();

}
