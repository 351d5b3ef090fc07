/*
 * Contract for a component with start, stop and timed shutdown that tracks jobs by id, supports
 * bulk stop or fail, and reports a delay.
 */
package net.sysaza.batch;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface BatchJobManager {

	void start();

	void stop();

	void shutdown(long timeout, @NonNull TimeUnit timeUnit);

	void addJob(@NonNull BatchJob job);

	void updateJob(@NonNull BatchJob job);

	void removeJob(@NonNull BatchJob job);

	@NonNull
	Set<String> getJobIds();

	void stopAllJobs();

	void failAllJobs();

	int getDelay();

}
