/*
 * Calls NwBatchJobScheduler.handleJobDependencies directly with a hand-made repository connection
 * whose queryStatuses returns a fixed status map, so no store is needed. Each resolve call builds
 * a fresh V2_TEST_SERIAL context with the given dependency ids, asserts the boolean result, and
 * returns the context so the test can read the dependency status and job status the method set on
 * it. The scheduler is set up once for the whole class.
 */
package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sysaza.batch.BatchJobRepository.BatchJobRepositoryConnection;
import net.sysaza.nwcontext.NwUserContextBuilder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Guards how a held job takes over its dependencies' outcome: FAILED over STOPPED over WARNING
 * over SUCCESS, a dependency not yet ended leaves the job as it is, and the job then moves to
 * PENDING.
 */
class NwBatchJobSchedulerDependencyTest {

	private static NwBatchJobScheduler scheduler;

	@BeforeAll
	static void initScheduler() {
		// The manager is initialised before the scheduler; the cast is needed to reach
		// handleJobDependencies on the implementation.
		BatchRuntime.getServices().initManager(1);
		scheduler = (NwBatchJobScheduler) BatchRuntime.getServices().initScheduler(List.of(BatchJobType.V2_TEST_SERIAL), 1, 1, 1);
	}

	@Test
	void worstDependencyStatusWinsAndUnendedDependenciesHoldTheJob() throws Exception {
		// Each case adds a worse status than the one before, so the expected winner is the newest
		// key: d's FAILED beats c's STOPPED, b's WARNING and a's SUCCESS.
		BatchJobContext failed = resolve(List.of("a", "b", "c", "d"), Map.of(BatchJobStatus.SUCCESS, List.of("a"),
				BatchJobStatus.WARNING, List.of("b"), BatchJobStatus.STOPPED, List.of("c"), BatchJobStatus.FAILED, List.of("d")), true);
		BatchJobContext stopped = resolve(List.of("a", "b", "c"), Map.of(BatchJobStatus.SUCCESS, List.of("a"),
				BatchJobStatus.WARNING, List.of("b"), BatchJobStatus.STOPPED, List.of("c")), true);
		BatchJobContext warning = resolve(List.of("a", "b"), Map.of(BatchJobStatus.SUCCESS, List.of("a"),
				BatchJobStatus.WARNING, List.of("b")), true);
		// COMPLETED together with SUCCESS gives SUCCESS, so COMPLETED does not rank above SUCCESS.
		BatchJobContext success = resolve(List.of("a", "b"), Map.of(BatchJobStatus.SUCCESS, List.of("a"),
				BatchJobStatus.COMPLETED, List.of("b")), true);
		// b is still PROCESSING, so the method returns false and leaves the job SUBMITTED with no
		// dependency status, even though a has already FAILED.
		BatchJobContext unended = resolve(List.of("a", "b"), Map.of(BatchJobStatus.FAILED, List.of("a"),
				BatchJobStatus.PROCESSING, List.of("b")), false);
		// A job with no dependencies moves to PENDING at once, but no dependency status is set.
		BatchJobContext independent = resolve(List.of(), Map.of(), true);
		assertAll(
				() -> assertEquals(BatchJobStatus.FAILED, failed.getDependencyStatus()),
				() -> assertEquals(BatchJobStatus.STOPPED, stopped.getDependencyStatus()),
				() -> assertEquals(BatchJobStatus.WARNING, warning.getDependencyStatus()),
				() -> assertEquals(BatchJobStatus.SUCCESS, success.getDependencyStatus()),
				() -> assertEquals(BatchJobStatus.PENDING, failed.getStatus()),
				() -> assertNull(unended.getDependencyStatus()),
				() -> assertEquals(BatchJobStatus.SUBMITTED, unended.getStatus()),
				() -> assertNull(independent.getDependencyStatus()),
				() -> assertEquals(BatchJobStatus.PENDING, independent.getStatus()));
	}

	/**
	 * Checks the result of the dependency check for a new job whose dependencies have these statuses.
	 */
	private static BatchJobContext resolve(List<String> dependencies, Map<BatchJobStatus, Collection<String>> statuses,
			boolean resolved) throws Exception {
		BatchJobContext jobContext = new BatchJobContext.Builder(new NwUserContextBuilder("tester").build(),
				BatchJobType.V2_TEST_SERIAL, new TestSerialParameters()).setDependencies(dependencies).build();
		// queryStatuses ignores the ids passed to it and returns the prepared map, so a
		// dependency's status comes only from which key lists it.
		BatchJobRepositoryConnection connection = new BatchJobRepositoryConnection() {
			@Override
			public Map<BatchJobStatus, Collection<String>> queryStatuses(List<String> nwIds) {
				return statuses;
			}

			@Override
			public boolean updateTenantWorkLimit(String tenantId, String name, int limit) {
				// Returning false here and doing nothing in update keeps the check from writing
				// anywhere; the test reads the changes from jobContext itself.
				return false;
			}

			@Override
			public void update(BatchJobContext batchJobContext) {
			}
		};
		boolean result = scheduler.handleJobDependencies(connection, jobContext, null);
		// The status map's text is the failure message, which names the case that failed.
		assertEquals(resolved, result, statuses.toString());
		return jobContext;
	}

}
