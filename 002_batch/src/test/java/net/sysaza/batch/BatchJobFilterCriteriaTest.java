/*
 * Exercises BatchJobRepository.BatchJobFilterCriteria.build, which turns zones, job types,
 * statuses, a number and a heartbeat flag into a BSON Document. The test checks three refusals by
 * their exact messages, then the Zone clause and the optional JobHeartbeat key, and last the
 * LocalRunId system property, which lets empty zones pass and puts a LocalRunId key in place of
 * Zone.
 */
package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.sysaza.batch.BatchJobRepository.BatchJobFilterCriteria;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * Guards the filter the scheduler picks jobs with: it refuses to match every zone, job type or
 * status unless a local run id narrows it, and it checks the heartbeat only when asked to.
 */
class BatchJobFilterCriteriaTest {

	private static final List<String> TYPES = List.of("V2_TEST_SERIAL");
	private static final List<String> STATUSES = List.of("Pending");

	@Test
	void buildRefusesEmptyCriteriaAndAddsHeartbeatOnlyWhenAsked() throws Exception {
		// Types and statuses are non-empty, so each refusal case fails on the one list it leaves
		// empty; the zone message shows that empty zones are refused only while no local run id is
		// set.
		assertAll(
				() -> assertEquals("No zones were given and no local run id is set.", assertThrows(NwSysBatchJobException.class,
						() -> new BatchJobFilterCriteria(List.of(), TYPES, STATUSES, 100, false).build()).getMessage()),
				() -> assertEquals("No batch job types were given.", assertThrows(NwSysBatchJobException.class,
						() -> new BatchJobFilterCriteria(List.of("z1"), List.of(), STATUSES, 100, false).build()).getMessage()),
				() -> assertEquals("No batch job statuses were given.", assertThrows(NwSysBatchJobException.class,
						() -> new BatchJobFilterCriteria(List.of("z1"), TYPES, List.of(), 100, false).build()).getMessage()));

		// With zones given, the Zone value is an $in document over the zone list, and JobHeartbeat
		// appears only when the last constructor argument is true.
		Document withZones = new BatchJobFilterCriteria(List.of("z1"), TYPES, STATUSES, 100, false).build();
		assertAll(
				() -> assertEquals(new Document("$in", List.of("z1")), withZones.get("Zone")),
				() -> assertFalse(withZones.containsKey("JobHeartbeat")),
				() -> assertTrue(new BatchJobFilterCriteria(List.of("z1"), TYPES, STATUSES, 100, true).build().containsKey("JobHeartbeat")));

		// A system property is process-wide, so the finally block clears it even if an assertion
		// throws; otherwise later tests in the same JVM would build filters by run id instead of
		// by zone.
		System.setProperty("LocalRunId", "run1");
		try {
			Document local = new BatchJobFilterCriteria(List.of(), TYPES, STATUSES, 100, false).build();
			assertAll(
					() -> assertEquals("run1", local.get("LocalRunId")),
					() -> assertFalse(local.containsKey("Zone")));
		} finally {
			System.clearProperty("LocalRunId");
		}
	}

}
