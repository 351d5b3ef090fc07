package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The server's side of the runtime: start and shutdown, server shutdown of running jobs, and
 * autoscaling.
 */
class RuntimeTest extends BatchTestSupport {

	@Test
	void startedRuntimeRunsJobsUntilStoppedAndShutsDownCleanly() throws Exception {
		assertInstanceOf(NwBatchServiceFactory.class, SERVICES);
		MANAGER.start();
		SCHEDULER.start();
		try {
			awaitStatus(submit(serial(nwContext, "picked by the timer", 0)), BatchJobStatus.SUCCESS);

			SCHEDULER.stop();
			String notPicked = submit(serial(nwContext, "not picked", 0));
			Thread.sleep(2500);
			assertEquals(BatchJobStatus.SUBMITTED, job(notPicked).getStatus());
		} finally {
			SCHEDULER.shutdown(5, TimeUnit.SECONDS);
			MANAGER.shutdown(5, TimeUnit.SECONDS);
		}
		assertThrows(RejectedExecutionException.class, SCHEDULER::start);
		assertThrows(RejectedExecutionException.class, MANAGER::start);
		SCHEDULER.reinit();
		MANAGER.reinit();
	}

	@Test
	void serverShutdownStopsAndFailsTheManagersJobs() throws Exception {
		String running = submit(serial(nwContext, "w ".repeat(60), 100));
		SCHEDULER.processJob(true);
		awaitRunning(running);
		MANAGER.stopAllJobs();
		BatchJobContext stopped = awaitStatus(running, BatchJobStatus.STOPPED);
		assertTrue(stopped.getJobStatusHistory().stream().anyMatch(history -> history.getStatus() == BatchJobStatus.STOPPING));

		String orphan = submit(serial(nwContext, "failed at shutdown", 0));
		change(orphan, (connection, jobContext) -> {
			jobContext.setStatus(BatchJobStatus.PROCESSING);
			connection.update(jobContext);
		});
		BatchJob job = BatchJobUtils.getJobFactory(BatchJobType.V2_TEST_SERIAL).getJobInstance(job(orphan));
		MANAGER.addJob(job);
		MANAGER.failAllJobs();
		BatchJobContext failed = job(orphan);
		assertEquals(BatchJobStatus.FAILED, failed.getStatus());
		assertEquals("Job failed due to server shutdown", failed.getSummary());
		assertFalse(MANAGER.getJobIds().contains(failed.getUniqueId()));
	}

	@Test
	void autoScalingFactorWeighsWaitingAndStartedJobs() throws Exception {
		String prefix = "Server.test-server.";
		Map<String, String> settings = Map.of("AsyncGenAllWeight", "7", "AsyncAgeWeight", "5", "AsyncAgeUnit", "2",
				"AsyncScaleErrorThreshold", "1000");
		settings.forEach((key, value) -> System.setProperty(prefix + key, value));
		try {
			String started = submit(parallel(nwContext, "3"));
			SCHEDULER.processJob(false);
			assertEquals(BatchJobStatus.STARTED, job(started).getStatus());
			submit(serial(nwContext, "waiting", 0));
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
		String running = submit(serial(nwContext, "w ".repeat(20), 100));
		SCHEDULER.processJob(true);
		awaitRunning(running);
		assertTrue(autoScaling.needsScaleInProtection());
		assertEquals(Map.entry("JobCount", "1"), autoScaling.onShutdownNotify());
		awaitStatus(running, BatchJobStatus.SUCCESS);
		assertFalse(autoScaling.needsScaleInProtection());

		autoScaling.onShutdownUndo();
		try {
			awaitStatus(submit(serial(nwContext, "after the undo", 0)), BatchJobStatus.SUCCESS);
		} finally {
			SCHEDULER.stop();
		}
	}
}
