package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;

import org.junit.jupiter.api.Test;

/**
 * Guards the limits of waitForJobs, which keep a caller from waiting on nothing, polling the store
 * too often or too rarely, or waiting without end: with the default settings the poll interval is
 * 2 to 60 s, the timeout longer than one poll and at most 12 h.
 */
class NwBatchJobOperatorWaitTest {

	private final BatchJobOperator operator = BatchRuntime.getServices().getOperator();
	private final NwContext userCtx = new NwUserContextBuilder("tester").build();

	@Test
	void waitForJobsRefusesNoJobsAndPollOrTimeoutOutOfRange() {
		assertAll(
				() -> refused("no jobs", new BatchJobWaitConfiguration(Duration.ofMinutes(1))),
				() -> refused("pollInterval", waitingFor(Duration.ofMinutes(1)).setPollInterval(Duration.ofMillis(1999))),
				() -> refused("pollInterval", waitingFor(Duration.ofMinutes(2)).setPollInterval(Duration.ofMillis(60_001))),
				() -> refused("timeout", waitingFor(Duration.ofSeconds(5))),
				() -> refused("timeout", waitingFor(Duration.ofHours(12).plusSeconds(1))));
	}

	private static BatchJobWaitConfiguration waitingFor(Duration timeout) {
		return new BatchJobWaitConfiguration(timeout).waitForJobToEnd("no-such-job");
	}

	private void refused(String messagePart, BatchJobWaitConfiguration configuration) {
		String message = assertThrows(IllegalArgumentException.class, () -> operator.waitForJobs(userCtx, null, configuration))
				.getMessage();
		assertTrue(message.contains(messagePart), message);
	}

}
