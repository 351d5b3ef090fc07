/*
 * Runs the batch framework end to end in one process. The manager and scheduler are initialised
 * from settings and started, and then jobs are fed to them through the operator, which also polls
 * their state. Job ids are collected in submission order, and that list both names the jobs to
 * wait for and orders the printed output. The finally block shuts the scheduler down before the
 * manager even when submitting or waiting throws, and System.exit(0) runs only when nothing threw.
 */
package net.sysaza.example;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobDetails;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobManager;
import net.sysaza.batch.BatchJobOperator;
import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.BatchJobScheduler;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchJobWaitConfiguration;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.batch.BatchServiceFactory;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Does the server's part: starts the batch runtime for the sample job types, submits one serial
 * job an argument and one parallel job for all of them, waits for them to end, prints them and
 * shuts the runtime down.
 */
public final class BatchExample {

	private BatchExample() {
	}

	public static void main(String[] args) throws NwException {
		// With no arguments no serial job would be submitted and the parallel job would get an
		// empty item list, so the program exits with status 2 before any service starts.
		if (args.length == 0) {
			System.err.println("Usage: BatchExample TEXT...");
			System.exit(2);
		}
		BatchServiceFactory services = BatchRuntime.getServices();
		BatchJobManager manager = services.initManager(setting("Example.ManagerDelaySeconds", 1));
		// Only the two sample job types are scheduled; the scheduler delay, adoption delay and
		// thread count each come from a setting with a default.
		BatchJobScheduler scheduler = services.initScheduler(List.of(BatchJobType.V2_TEST_SERIAL, BatchJobType.V2_TEST_PARALLEL),
				setting("Example.SchedulerDelaySeconds", 1), setting("Example.AdoptionDelaySeconds", 5),
				setting("Example.ThreadCount", 4));
		manager.start();
		scheduler.start();

		BatchJobOperator operator = services.getOperator();
		List<String> jobIds = new ArrayList<>();
		// One user context serves every submission and the wait, and try-with-resources closes it
		// before the services shut down.
		try (NwContext nwContext = new NwUserContextBuilder(ConfigProperties.getProperty(String.class, "Example.User", "example")).build()) {
			for (String text : args) {
				// Each serial job gets a pause of 0 ms, so it counts its words without waiting.
				jobIds.add(operator.submit(new BatchJobContext.Builder(nwContext, BatchJobType.V2_TEST_SERIAL,
						new TestSerialJob.Parameters(text, 0)).build()));
			}
			jobIds.add(operator.submit(new BatchJobContext.Builder(nwContext, BatchJobType.V2_TEST_PARALLEL,
					new TestParallelJob.Parameters(List.of(args))).build()));

			// The timeout defaults to 60 s; a poll interval of 2 s is the shortest the operator
			// accepts with its default settings.
			BatchJobWaitConfiguration waitConfiguration = new BatchJobWaitConfiguration(
					Duration.ofSeconds(setting("Example.TimeoutSeconds", 60)))
					.waitForJobsToEnd(jobIds)
					.setPollInterval(Duration.ofSeconds(2));
			// The contexts are sorted by each id's index in jobIds, so the output follows
			// submission order: the serial jobs in argument order, then the parallel job.
			operator.waitForJobs(nwContext, waitConfiguration).stream()
					.sorted(Comparator.comparing(jobContext -> jobIds.indexOf(jobContext.getNwId())))
					.forEach(BatchExample::print);
		} finally {
			scheduler.shutdown(10, TimeUnit.SECONDS);
			manager.shutdown(10, TimeUnit.SECONDS);
		}
		System.exit(0);
	}

	/**
	 * Reads an integer setting and falls back to defaultValue when the key is not set.
	 */
	private static int setting(String key, int defaultValue) {
		return ConfigProperties.getProperty(Integer.class, key, defaultValue);
	}

	private static void print(BatchJobContext jobContext) {
		BatchJobDetails details = jobContext.toBatchJobDetails();
		System.out.printf("Job %s %s: %s%n", details.getJobId(), details.getJobType(), details.getStatus());
		System.out.printf("  Summary:  %s%n", details.getSummary());
		System.out.printf("  Progress: %s%n", details.getProgress());
		try {
			BatchJobResults results = jobContext.getJobResults();
			if (results != null) {
				System.out.printf("  Results:  %s%n", NwDataUtils.objectToDocument(results).toJson());
			}
			// Steps are read from the context's document form under JobSteps, then Steps; the null
			// check skips any job whose document has no JobSteps entry.
			Document jobSteps = NwDataUtils.objectToDocument(jobContext).get("JobSteps", Document.class);
			if (jobSteps != null) {
				for (Document step : jobSteps.getList("Steps", Document.class)) {
					// A step with no summary prints an empty string instead of the word null.
					System.out.printf("  Step %d:   %s %s%n", step.getInteger("Count"), step.getString("StepStatus"),
							step.getString("StepSummary") != null ? step.getString("StepSummary") : "");
				}
			}
		} catch (NwException e) {
			// A failure to convert the results or steps only prints this line; the job's errors
			// below are still printed.
			System.out.printf("  Results could not be read: %s%n", e.getMessage());
		}
		for (BatchJobError error : jobContext.getErrors()) {
			System.out.printf("  Error:    %s: %s%n", error.getClassName(), error.getMessage());
		}
	}
}
