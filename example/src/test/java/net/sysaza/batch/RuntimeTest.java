/*
 * Exercises the server side of the runtime: the manager and scheduler timers, their shutdown and
 * reinit, the manager's bulk stop and fail used at server shutdown, and the autoscaling service's
 * factor, scale-in protection and shutdown notice. MANAGER and SCHEDULER are shared statics, so a
 * test that shuts one down reinits it, and a test that starts the scheduler stops it in finally.
 */
package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;

/**
 * The server's side of the runtime: start and shutdown, server shutdown of running jobs, and
 * autoscaling.
 */
class RuntimeTest extends BatchTestSupport {

	@Test
	void startedRuntimeRunsJobsUntilStoppedAndShutsDownCleanly() throws Exception {
		MANAGER.start();
		SCHEDULER.start();
		try {
			// With both started, the scheduler's timer picks the job with no inline passes.
			awaitStatus(submit(serial(nwContext, "picked by the timer", 0)), BatchJobStatus.SUCCESS);

			SCHEDULER.stop();
			String notPicked = submit(serial(nwContext, "not picked", 0));
			// Once stopped, the scheduler picks nothing: the job is still SUBMITTED 2.5 s later.
			Thread.sleep(2500);
			assertEquals(BatchJobStatus.SUBMITTED, job(notPicked).getStatus());
		} finally {
			SCHEDULER.shutdown(5, TimeUnit.SECONDS);
			MANAGER.shutdown(5, TimeUnit.SECONDS);
		}
		// Reinit after shutdown leaves both usable for the remaining tests.
		SCHEDULER.reinit();
		MANAGER.reinit();
	}

	@Test
	void reinitAfterAShutdownThatTimedOutWhileJobsHeldTheWeightMakesAWorkingExecutor() throws Exception {
		int capacity = SCHEDULER.getCapacity();
		// 40 words at 50 ms keep this job on the executor for about 2 s.
		String onExecutor = submit(serial(nwContext, "w ".repeat(40), 50));
		SCHEDULER.processJob(true);
		awaitRunning(onExecutor);
		// A pass running its job inline holds the scheduler's lock, so the executor's job, once
		// interrupted, gives its weight back only after the inline job has ended.
		String inline = submit(serial(nwContext, "w ".repeat(30), 100));
		// Run on a thread of its own because the inline pass blocks until its job ends.
		Thread inlinePass = new Thread(() -> SCHEDULER.processJob(false));
		inlinePass.start();
		awaitRunning(inline);
		// With only 100 ms allowed, shutdown returns while both jobs still hold their weight, so
		// capacity reads 0.
		SCHEDULER.shutdown(100, TimeUnit.MILLISECONDS);
		assertEquals(0, SCHEDULER.getCapacity());

		// Reinit comes before the join; capacity returns to its starting value only once both jobs
		// have given their weight back, and a new job then runs on the new executor.
		SCHEDULER.reinit();
		inlinePass.join();
		Awaitility.await().atMost(Duration.ofSeconds(15)).until(() -> SCHEDULER.getCapacity() == capacity);
		String afterReinit = submit(serial(nwContext, "after reinit", 0));
		SCHEDULER.processJob(true);
		awaitStatus(afterReinit, BatchJobStatus.SUCCESS);
	}

	@Test
	void serverShutdownStopsAndFailsTheManagersJobs() throws Exception {
		int capacity = SCHEDULER.getCapacity();
		String running = submit(serial(nwContext, "w ".repeat(60), 100));
		SCHEDULER.processJob(true);
		awaitRunning(running);
		// stopAllJobs takes the running job through STOPPING to STOPPED, as its history shows.
		MANAGER.stopAllJobs();
		BatchJobContext stopped = awaitStatus(running, BatchJobStatus.STOPPED);
		assertTrue(stopped.getJobStatusHistory().stream().anyMatch(history -> history.getStatus() == BatchJobStatus.STOPPING));

		String failedAtShutdown = submit(serial(nwContext, "w ".repeat(60), 100));
		SCHEDULER.processJob(true);
		awaitRunning(failedAtShutdown);
		MANAGER.failAllJobs();
		// The job sees its FAILED status at its next check and ends; its end must not overwrite it.
		Awaitility.await().atMost(Duration.ofSeconds(15)).until(() -> SCHEDULER.getCapacity() == capacity);
		BatchJobContext failed = job(failedAtShutdown);
		assertEquals(BatchJobStatus.FAILED, failed.getStatus());
		assertEquals("Job failed due to server shutdown", failed.getSummary());
		assertFalse(MANAGER.getJobIds().contains(failed.getUniqueId()));
	}

	@Test
	void autoScalingFactorWeighsWaitingAndStartedJobs() throws Exception {
		String prefix = "Server.test-server.";
		Map<String, String> settings = Map.of("AsyncGenAllWeight", "7", "AsyncAgeWeight", "5", "AsyncAgeUnit", "2",
				"AsyncScaleErrorThreshold", "1000");
		// Set under this server's prefix and cleared in finally, so other tests see the defaults.
		settings.forEach((key, value) -> System.setProperty(prefix + key, value));
		try {
			String started = submit(parallel(nwContext, "3"));
			SCHEDULER.processJob(false);
			assertEquals(BatchJobStatus.STARTED, job(started).getStatus());
			submit(serial(nwContext, "waiting", 0));
			// This job, in a zone of another server, adds nothing to the factor.
			submit(serial(nwContext, "in a zone of another server", 0).setZone("elsewhere"));
			Thread.sleep(2500);

			// The started job weighs 7; the waiting one, one age unit old, (1 + 1) * 5.
			assertEquals(7 + 10, BatchAutoScalingService.getInstance().getAutoScalingFactor());
		} finally {
			settings.keySet().forEach(key -> System.clearProperty(prefix + key));
		}
	}

	@Test
	void scaleInProtectionHoldsWhileJobsRunAndShutdownNoticeStopsTheScheduler() throws Exception {
		BatchAutoScalingService autoScaling = BatchAutoScalingService.getInstance();
		SCHEDULER.start();
		try {
			String running = submit(serial(nwContext, "w ".repeat(20), 100));
			awaitRunning(running);
			// While a job runs, the service asks for scale-in protection; the shutdown notice
			// reports the one running job and stops the scheduler from picking more.
			assertTrue(autoScaling.needsScaleInProtection());
			assertEquals(Map.entry("JobCount", "1"), autoScaling.onShutdownNotify());
			String afterNotice = submit(serial(nwContext, "after the notice", 0));
			awaitStatus(running, BatchJobStatus.SUCCESS);
			// Protection ends with the last running job, and the job submitted after the notice
			// stays SUBMITTED.
			assertFalse(autoScaling.needsScaleInProtection());
			Thread.sleep(2500);
			assertEquals(BatchJobStatus.SUBMITTED, job(afterNotice).getStatus());

			// Undoing the notice lets the scheduler pick jobs again.
			autoScaling.onShutdownUndo();
			awaitStatus(afterNotice, BatchJobStatus.SUCCESS);
		} finally {
			SCHEDULER.stop();
		}
	}
}
