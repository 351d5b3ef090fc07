/*
 * Drives the scheduler by inline passes and checks the stored job after each. Covered are a serial
 * job's status path and timings, tenant work limits, parallel steps and their failures, end
 * notifications, dependencies and skipping, data mappings between jobs, and adoption of jobs left
 * running. Jobs placed in zone elsewhere serve as jobs this server does not pick, and system
 * properties set by a test are cleared in finally.
 */
package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import net.sysaza.example.TestSerialJob;
import net.sysaza.utilities.data.NwDataUtils;

import org.junit.jupiter.api.Test;

/**
 * The scheduler's passes: running serial and parallel jobs and their ends, dependencies, data mappings
 * and the adoption of orphans.
 */
class SchedulerTest extends BatchTestSupport {

	@Test
	void serialJobRunsToSuccessAndGivesItsWeightBack() throws Exception {
		int capacity = SCHEDULER.getCapacity();
		String jobId = submit(serial(nwContext, "alpha beta gamma", 20));
		// The sleep counts as wait time, so submit to start must be at least 50 ms.
		Thread.sleep(50);

		BatchJobContext jobContext = runToEnd(jobId);

		assertEquals(BatchJobStatus.SUCCESS, jobContext.getStatus());
		// Three words in the text give the summary and a word count of 3.
		assertEquals("3 words in \"alpha beta gamma\"", jobContext.getSummary());
		assertEquals(3, ((TestSerialJob.Results) jobContext.getJobResults()).getWordCount());
		// Even without dependencies a serial job passes HOLD and PENDING before PROCESSING.
		assertEquals(List.of(BatchJobStatus.SUBMITTED, BatchJobStatus.HOLD, BatchJobStatus.PENDING, BatchJobStatus.PROCESSING,
				BatchJobStatus.SUCCESS), jobContext.getJobStatusHistory().stream().map(BatchJobStatusHistory::getStatus).toList());
		assertTrue(jobContext.getWaitTime() >= 50, "wait time " + jobContext.getWaitTime());
		// Three words at 20 ms each make at least 60 ms of run time.
		assertTrue(jobContext.getRunTime() >= 60, "run time " + jobContext.getRunTime());
		// Capacity back at its starting value shows the job returned its weight.
		assertEquals(capacity, SCHEDULER.getCapacity());
	}

	@Test
	void tenantWorkLimitHoldsJobsBackUntilWeightIsFree() throws Exception {
		String workLimitId = "limit-" + nwContext.getZone();
		// Maps tenant1 to a limit id unique to this zone, so limits set by earlier tests do not
		// apply.
		System.setProperty("TenantWorkLimitId.tenant1", workLimitId);
		try {
			// A limit of 50 leaves the job PENDING and 100 lets it run, so its weight lies between
			// 51 and 100.
			System.setProperty("WorkLimit." + workLimitId, "50");
			String heavyJob = submit(serial(nwContext, "too heavy", 0));
			SCHEDULER.processJob(false);
			assertEquals(BatchJobStatus.PENDING, job(heavyJob).getStatus());

			System.setProperty("WorkLimit." + workLimitId, "100");
			assertEquals(BatchJobStatus.SUCCESS, runToEnd(heavyJob).getStatus());
			// The finished job gave its weight back, so the next one fits the limit again.
			assertEquals(BatchJobStatus.SUCCESS, runToEnd(submit(serial(nwContext, "fits again", 0))).getStatus());

			// A job refused scale-in protection does not run now and gives its reservation back.
			String refused = submit(serial(nwContext, "refused protection", 0));
			String uniqueId = job(refused).getUniqueId();
			// Setting protection for the job's unique id beforehand is what makes the pass's own
			// request fail.
			BatchAutoScalingService.getInstance().setScaleInProtection(uniqueId);
			SCHEDULER.processJob(false);
			BatchAutoScalingService.getInstance().unsetScaleInProtection(uniqueId);
			assertEquals(BatchJobStatus.SUCCESS, runToEnd(refused).getStatus());
		} finally {
			System.clearProperty("WorkLimit." + workLimitId);
			System.clearProperty("TenantWorkLimitId.tenant1");
		}
	}

	@Test
	void parallelJobRunsEachStepAndRecordsTheFailedOne() throws Exception {
		// Item x is no number, so its step fails with NumberFormatException while 4 and 5 are
		// squared; one failed step leaves the job COMPLETED, not FAILED.
		String jobId = submit(parallel(nwContext, "4", "x", "5"));

		BatchJobContext jobContext = runToEnd(jobId);

		assertEquals(BatchJobStatus.COMPLETED, jobContext.getStatus());
		assertEquals("3 total steps: 0 pending, 0 running, 2 succeeded, 1 failed", jobContext.getProgress());
		assertEquals(List.of("4 squared is 16", "5 squared is 25"), jobContext.getJobSteps().getSteps().stream()
				.filter(step -> step.getStatus() == BatchJobStatus.SUCCESS).map(BatchStepContext::getSummary).toList());
		assertEquals(1, jobContext.getErrors().size());
		assertEquals(NumberFormatException.class.getName(), jobContext.getErrors().get(0).getClassName());
		// Statuses from STARTED on, each kept once in the order first seen.
		assertEquals(List.of(BatchJobStatus.STARTED, BatchJobStatus.STEPS_COMPLETED, BatchJobStatus.FINISHING, BatchJobStatus.COMPLETED),
				jobContext.getJobStatusHistory().stream().map(BatchJobStatusHistory::getStatus)
						.dropWhile(status -> status != BatchJobStatus.STARTED).distinct().toList());
	}

	@Test
	void finishedJobSendsItsNotificationMessageAndMatchingBusinessEvents() throws Exception {
		// ON_COMPLETED and the entry with a null event match a completed job and ON_FAILURE does
		// not, so two events are queued, in list order.
		String jobId = submit(parallel(nwContext, "2", "x").setNotification(true).setNotificationMessageDefName("SquaresMessage")
				.setJobEventNotifications(List.of(new BatchJobEventNotification(BatchJobEvent.ON_COMPLETED, "SquaresDone"),
						new BatchJobEventNotification(BatchJobEvent.ON_FAILURE, "SquaresFailed"),
						new BatchJobEventNotification(null, "AnyEnd"))));

		// The stand-ins of the notification server, message queue and event service log what they are given.
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// stderr is captured at INFO level so the lines logged below can be counted; both are
		// restored in finally.
		System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
		System.setProperty("LogLevel", "INFO");
		try {
			assertEquals(BatchJobStatus.COMPLETED, runToEnd(jobId).getStatus());
		} finally {
			System.setErr(err);
			System.clearProperty("LogLevel");
		}
		String log = captured.toString(StandardCharsets.UTF_8);

		assertFalse(log.contains("Job end send notification failed"));
		List<String> notifications = log.lines().filter(line -> line.contains("Notification sent: ")).toList();
		assertEquals(1, notifications.size());
		assertTrue(notifications.get(0).contains("\"MessageStatus\": \"Success\""), notifications.get(0));
		assertTrue(notifications.get(0).contains("\"NotificationType\": \"" + BatchJobType.V2_TEST_PARALLEL.getLabel() + "\""),
				notifications.get(0));
		assertTrue(notifications.get(0).contains("\"Message\": \" Squares Completed: 2 total steps"), notifications.get(0));
		assertEquals(1, log.lines().filter(line -> line.contains("Message queued by tester: SquaresMessage: ")).count());
		assertEquals(List.of("SquaresDone", "AnyEnd"), log.lines().filter(line -> line.contains("Business event queued by tester: "))
				.map(line -> line.split("Business event queued by tester: ")[1].split(" ")[0]).toList());
	}

	@Test
	void parallelJobWithoutStepsCompletesAndUnknownStepTypeFails() throws Exception {
		// With no items the job has no steps, yet it completes, with the zero progress string.
		BatchJobContext empty = runToEnd(submit(parallel(nwContext)));
		assertEquals(BatchJobStatus.COMPLETED, empty.getStatus());
		assertEquals(BatchJobSteps.ZERO_PROGRESS_STRING, empty.getProgress());

		String jobId = submit(parallel(nwContext));
		// The stored job is changed under its lock after submit, before any pass sees it.
		change(jobId, (connection, jobContext) -> {
			// A step type that no factory serves, taking no parameters.
			jobContext.addStep(BatchStepType.CUBE_LOAD, null);
			connection.update(jobContext);
		});
		BatchJobContext failed = runToEnd(jobId);
		assertEquals(BatchJobStatus.FAILED, failed.getStatus());
		assertEquals("Unknown step type CUBE_LOAD", failed.getSummary());
	}

	@Test
	void heldJobIsReleasedWhenItsDependencyEnds() throws Exception {
		String dependency = submit(parallel(nwContext, "2"));
		String dependent = submit(serial(nwContext, "after", 0).setDependencies(List.of(dependency)));

		// The serial job has the higher priority, so it is picked first and held.
		SCHEDULER.processJob(false);
		// The dependency has not run, so the dependent is held.
		assertEquals(BatchJobStatus.HOLD, job(dependent).getStatus());
		assertEquals(BatchJobStatus.SUBMITTED, job(dependency).getStatus());

		// The passes that finish the dependency release the dependent to PENDING at once.
		for (int pass = 0; pass < 10 && job(dependency).getStatus() != BatchJobStatus.COMPLETED; pass++) {
			SCHEDULER.processJob(false);
		}
		assertEquals(BatchJobStatus.COMPLETED, job(dependency).getStatus());
		BatchJobContext released = job(dependent);
		// The dependent is released to PENDING with SUCCESS as its dependency status, though the
		// dependency itself reads COMPLETED.
		assertEquals(BatchJobStatus.PENDING, released.getStatus());
		assertEquals(BatchJobStatus.SUCCESS, released.getDependencyStatus());
		assertEquals(BatchJobStatus.SUCCESS, runToEnd(dependent).getStatus());
	}

	@Test
	void jobIsSkippedWithItsDependencysFailureStatus() throws Exception {
		String dependency = submit(serial(nwContext, "never run here", 0).setZone("elsewhere"));
		String dependent = submit(serial(nwContext, "skipped", 0).setDependencies(List.of(dependency))
				.setSkipOnDependencyFailure(true));
		SCHEDULER.processJob(false);
		assertEquals(BatchJobStatus.HOLD, job(dependent).getStatus());

		// The stop gives the dependency a failure status for the dependent to take over.
		BatchTestSupport.OPERATOR.stop(nwContext, dependency);

		// With skip on dependency failure, the dependent takes the STOPPED status, records the
		// skip as an error and keeps its own summary.
		BatchJobContext skipped = runToEnd(dependent);
		assertEquals(BatchJobStatus.STOPPED, skipped.getStatus());
		assertEquals("Skipping this job due to Stopped dependencies", skipped.getErrors().get(0).getMessage());
		assertEquals("Count the words of \"skipped\"", skipped.getSummary());
	}

	@Test
	void dataMappingsSetParametersBeforeTheJobRuns() throws Exception {
		String source = submit(serial(nwContext, "a b c", 0));
		runToEnd(source);

		// The first mapping copies the source job's WordCount result, 3, into PauseMillis; the
		// second sets the constant "one two" into Text.
		String mapped = submit(serial(nwContext, "unmapped", 0).setDataMappings(List.of(
				new BatchJobDataMapping(source, "WordCount", "PauseMillis"),
				new BatchJobDataMapping("one two", "Text"))));
		BatchJobContext mappedJob = runToEnd(mapped);
		assertEquals("2 words in \"one two\"", mappedJob.getSummary());
		// The mapped value reads back as the long 3.
		assertEquals(3L, NwDataUtils.objectToDocument(mappedJob.getParameters()).get("PauseMillis"));

		// A from-key missing in the source's results fails the job with that error.
		BatchJobContext badFromKey = runToEnd(submit(serial(nwContext, "x", 0).setDataMappings(List.of(
				new BatchJobDataMapping(source, "Nope", "Text")))));
		assertEquals(BatchJobStatus.FAILED, badFromKey.getStatus());
		assertEquals("The batch job results hold no key Nope.", badFromKey.getErrors().get(0).getMessage());

		// A to-key that is no parameter fails the job as well.
		BatchJobContext badToKey = runToEnd(submit(serial(nwContext, "x", 0).setDataMappings(List.of(
				new BatchJobDataMapping("v", "Nope")))));
		assertEquals(BatchJobStatus.FAILED, badToKey.getStatus());
		assertEquals("Data mapping could not set the value v into the parameter Nope.", badToKey.getErrors().get(0).getMessage());
	}

	@Test
	void orphanedRunningJobIsAdoptedAndFailsPastTheAdoptionLimit() throws Exception {
		String orphan = submit(serial(nwContext, "orphan", 0));
		String tooOften = submit(serial(nwContext, "adopted too often", 0));
		for (String jobId : List.of(orphan, tooOften)) {
			// Both jobs are made to look abandoned: PROCESSING, with a heartbeat one minute in the
			// past.
			change(jobId, (connection, jobContext) -> {
				// As a server that died while running it would leave it.
				jobContext.setStatus(BatchJobStatus.PROCESSING);
				jobContext.updateHeartbeat(Duration.ofMinutes(-1));
				connection.update(jobContext);
			});
		}
		// With orphan checks off, adoptJob leaves the orphan as it was.
		SCHEDULER.setCheckForOrphanedJobs(false);
		SCHEDULER.adoptJob(false);
		assertEquals(BatchJobStatus.PROCESSING, job(orphan).getStatus());

		SCHEDULER.setCheckForOrphanedJobs(true);
		// With checks on, the orphan is adopted once and failed, with an error naming its status
		// and start.
		SCHEDULER.adoptJob(false);
		BatchJobContext adopted = job(orphan);
		assertEquals(BatchJobStatus.FAILED, adopted.getStatus());
		assertEquals(1, adopted.getAdoptionCount());
		assertTrue(adopted.getErrors().get(0).getMessage().startsWith(
				"Batch job " + orphan + " of type V2_TEST_SERIAL was orphaned in status Processing: it started at "),
				adopted.getErrors().get(0).getMessage());

		// A limit of 0 adoptions makes the next pass fail tooOften with the adoption-limit
		// message.
		System.setProperty("BatchJobMaxAdoptions", "0");
		try {
			SCHEDULER.adoptJob(false);
		} finally {
			System.clearProperty("BatchJobMaxAdoptions");
		}
		assertEquals("Batch job " + tooOften + " in status Processing was adopted more than 0 times and is failed.",
				job(tooOften).getErrors().get(0).getMessage());
	}
}
