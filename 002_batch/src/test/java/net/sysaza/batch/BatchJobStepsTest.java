package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Guards the step counters a parallel job decides its progress and completion by: add, getNext
 * and update keep pending + running + succeeded + failed equal to the steps,
 * and getNext hands out only PENDING steps at or after the step index.
 */
class BatchJobStepsTest {

	@Test
	void countersFollowStepsThroughHandOutAndUpdate() {
		BatchJobSteps steps = new BatchJobSteps();
		for (int i = 0; i < 4; i++) {
			steps.add(BatchStepType.TEST_PARALLEL, null);
		}
		assertEquals("4 total steps: 4 pending, 0 running, 0 succeeded, 0 failed", steps.progressString());

		// Step 0 stays PENDING until its job sets it, yet later calls move on from the step index.
		BatchStepContext first = steps.getNext();
		BatchStepContext second = steps.getNext();
		BatchStepContext third = steps.getNext();
		assertAll(
				() -> assertEquals(0, first.getCount()),
				() -> assertEquals(1, second.getCount()),
				() -> assertEquals(2, third.getCount()),
				() -> assertEquals("4 total steps: 1 pending, 3 running, 0 succeeded, 0 failed", steps.progressString()));

		first.setStatus(BatchJobStatus.SUCCESS);
		steps.update(first);
		second.setStatus(BatchJobStatus.FAILED);
		steps.update(second);
		third.setStatus(BatchJobStatus.PROCESSING);
		steps.update(third);
		assertEquals("4 total steps: 1 pending, 1 running, 1 succeeded, 1 failed", steps.progressString());

		// From the start again, getNext skips the finished and running steps and ends with null,
		// also when asked again.
		steps.resetStepIndex();
		BatchStepContext last = steps.getNext();
		assertAll(
				() -> assertEquals(3, last.getCount()),
				() -> assertNull(steps.getNext()),
				() -> assertNull(steps.getNext()),
				() -> assertEquals("4 total steps: 0 pending, 2 running, 1 succeeded, 1 failed", steps.progressString()));
	}

}
