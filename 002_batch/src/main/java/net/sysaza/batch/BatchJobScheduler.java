/*
 * Lifecycle contract with start, stop and timed shutdown that also reports a list of job type
 * names.
 */
package net.sysaza.batch;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface BatchJobScheduler {

	void start();

	void stop();

	void shutdown(long timeout, @NonNull TimeUnit timeUnit);

	@NonNull
	List<String> getJobTypes();

}
