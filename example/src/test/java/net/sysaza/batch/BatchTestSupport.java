package net.sysaza.batch;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.sysaza.example.TestParallelJob;
import net.sysaza.example.TestSerialJob;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.BeforeEach;

/**
 * Joins the runtime as the example's host does: the services of BatchRuntime, one manager and one
 * scheduler for the sample job types. Each test moves the server to a zone of its own, so that no
 * other test's jobs are picked, and gets a user context in it.
 */
abstract class BatchTestSupport {

	static final BatchServiceFactory SERVICES = BatchRuntime.getServices();
	static final NwBatchJobManager MANAGER = (NwBatchJobManager) SERVICES.initManager(1);
	static final NwBatchJobScheduler SCHEDULER = (NwBatchJobScheduler) SERVICES.initScheduler(
			List.of(BatchJobType.V2_TEST_SERIAL, BatchJobType.V2_TEST_PARALLEL), 1, 1, 2);
	static final BatchJobOperator OPERATOR = SERVICES.getOperator();

	private static final AtomicInteger ZONES = new AtomicInteger();

	NwContext nwContext;

	/**
	 * Moves this server and new user contexts to a new zone.
	 */
	@BeforeEach
	void moveToNewZone() {
		String zone = "Z" + ZONES.incrementAndGet();
		System.setProperty("Server.test-server.Zones", zone);
		System.setProperty("DefaultZone", zone);
		nwContext = new NwUserContextBuilder("tester").build();
	}

	static BatchJobContext.Builder serial(NwContext nwContext, String text, long pauseMillis) {
		return new BatchJobContext.Builder(nwContext, BatchJobType.V2_TEST_SERIAL, new TestSerialJob.Parameters(text, pauseMillis));
	}

	static BatchJobContext.Builder parallel(NwContext nwContext, String... items) {
		return new BatchJobContext.Builder(nwContext, BatchJobType.V2_TEST_PARALLEL, new TestParallelJob.Parameters(List.of(items)));
	}

	static String submit(BatchJobContext.Builder builder) throws NwException {
		return OPERATOR.submit(builder.build());
	}

	static BatchJobContext job(String jobId) throws NwException {
		try (NwContext sysCtx = NwSystemContext.getSysCtx()) {
			return SERVICES.getRepository().query(sysCtx, jobId);
		}
	}

	/**
	 * Changes the stored job under its lock, as the operator and manager do.
	 */
	static void change(String jobId, BatchJobRepository.BatchJobCallback change) throws NwException {
		try (NwContext sysCtx = NwSystemContext.getSysCtx()) {
			SERVICES.getRepository().query(sysCtx, jobId, change);
		}
	}

	/**
	 * Runs scheduler passes inline until the job reaches a terminal status.
	 */
	static BatchJobContext runToEnd(String jobId) throws NwException {
		for (int pass = 0; pass < 20; pass++) {
			SCHEDULER.processJob(false);
			SCHEDULER.processHeldJob(false);
			BatchJobContext jobContext = job(jobId);
			if (BatchJobStatus.getTerminalJobStatuses().contains(jobContext.getStatus())) {
				return jobContext;
			}
		}
		throw new AssertionError("Job " + jobId + " did not end");
	}

	/**
	 * Waits until the job runs on the executor, tracked by the manager.
	 */
	static void awaitRunning(String jobId) throws NwException {
		String uniqueId = job(jobId).getUniqueId();
		Awaitility.await().atMost(Duration.ofSeconds(15)).until(() -> MANAGER.getJobIds().contains(uniqueId));
	}

	static BatchJobContext awaitStatus(String jobId, BatchJobStatus status) {
		return Awaitility.await().atMost(Duration.ofSeconds(15)).pollInterval(Duration.ofMillis(100))
				.until(() -> job(jobId), jobContext -> jobContext.getStatus() == status);
	}
}
