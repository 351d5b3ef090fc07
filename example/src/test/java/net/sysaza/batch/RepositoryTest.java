/*
 * Checks the repository lookups used outside the scheduler, and delete, over one set of jobs in a
 * single zone. The jobs are made so that each lookup takes some and leaves others: before predates
 * the cutoff instant and the composition id, ended has run to SUCCESS, waiting stays SUBMITTED,
 * and parallel is of another type.
 */
package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The repository's queries that callers outside the scheduler use, and delete.
 */
class RepositoryTest extends BatchTestSupport {

	@Test
	void callersQueryJobsByCompositionIdStatusAndZoneAndDeleteThem() throws Exception {
		BatchJobRepository repository = SERVICES.getRepository();
		String before = submit(serial(nwContext, "before", 0));
		OPERATOR.stop(nwContext, before);
		// The sleeps keep before's timestamps strictly earlier than since and the later jobs
		// strictly later.
		Thread.sleep(5);
		Instant since = Instant.now();
		Thread.sleep(5);
		// Set after before is submitted, so only the three later jobs carry this id.
		nwContext.setProperty("JobCompositionSubmissionId", "composition-" + nwContext.getZone());
		String ended = submit(serial(nwContext, "ended", 0));
		runToEnd(ended);
		String waiting = submit(serial(nwContext, "waiting", 0));
		String parallel = submit(parallel(nwContext, "1"));

		assertEquals(Set.of(ended, waiting, parallel), repository.queryByCompositionId(nwContext, "composition-" + nwContext.getZone())
				.stream().map(BatchJobContext::getNwId).collect(Collectors.toSet()));
		// parallel is left out by type and before by the since cutoff.
		assertEquals(Map.of(ended, BatchJobStatus.SUCCESS, waiting, BatchJobStatus.SUBMITTED),
				repository.queryNwIdStatus(nwContext, "tenant1", since, "tester", List.of(BatchJobType.V2_TEST_SERIAL.name()),
						List.of(BatchJobStatus.SUCCESS.getLabel(), BatchJobStatus.SUBMITTED.getLabel(), BatchJobStatus.STOPPED.getLabel())));
		// An unknown id is simply absent from the map; ids are grouped under their status.
		assertEquals(Map.of(BatchJobStatus.SUCCESS, List.of(ended), BatchJobStatus.STOPPED, List.of(before)),
				repository.queryStatuses(List.of(ended, before, "no-such-job"), nwContext.getZone()));
		assertEquals(Set.of(before, waiting), repository.query(nwContext, List.of(nwContext.getZone()),
				List.of(BatchJobType.V2_TEST_SERIAL.name()), List.of(BatchJobStatus.SUBMITTED.getLabel(), BatchJobStatus.STOPPED.getLabel()))
				.stream().map(BatchJobContext::getNwId).collect(Collectors.toSet()));

		// After delete, a query by the id returns null.
		repository.delete(nwContext, waiting);
		assertNull(job(waiting));
	}
}
