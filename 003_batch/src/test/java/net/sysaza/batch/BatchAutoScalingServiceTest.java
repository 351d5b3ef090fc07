/*
 * Calls BatchAutoScalingService.getInstance().getAutoScalingFactor after each change to a set of
 * system properties and compares the exact exception message. Each step fixes the previous refusal
 * and brings in the next, so every message is reached in turn. The server's settings sit under
 * keys that start with Server., then the ServerId value, then a dot.
 */
package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Guards that the autoscaling factor is refused, before any job is counted, for a server without
 * settings, with a negative weight or with an age unit under one second.
 */
class BatchAutoScalingServiceTest {

	private static final String PREFIX = "Server.scaling-test.";
	private static final List<String> KEYS = List.of("ServerId", PREFIX + "Zones", PREFIX + "AsyncGenAllWeight",
			PREFIX + "AsyncAgeWeight", PREFIX + "AsyncAgeUnit");

	@AfterEach
	void clearSettings() {
		// Clearing every key after the test keeps the invalid settings in these process-wide
		// properties from reaching other tests.
		KEYS.forEach(System::clearProperty);
	}

	@Test
	void factorIsRefusedForMissingOrInvalidServerSettings() {
		System.setProperty("ServerId", "scaling-test");
		assertRefused("No server settings were found for server scaling-test.");

		System.setProperty(PREFIX + "Zones", "z1");
		System.setProperty(PREFIX + "AsyncGenAllWeight", "-1");
		System.setProperty(PREFIX + "AsyncAgeUnit", "60");
		// AsyncAgeWeight is not set yet and is reported as 0, so a missing weight counts as zero
		// and only AsyncGenAllWeight is refused.
		assertRefused("Autoscaling weights must not be negative: AsyncGenAllWeight -1, AsyncAgeWeight 0.");

		System.setProperty(PREFIX + "AsyncGenAllWeight", "1");
		System.setProperty(PREFIX + "AsyncAgeWeight", "-2");
		assertRefused("Autoscaling weights must not be negative: AsyncGenAllWeight 1, AsyncAgeWeight -2.");

		System.setProperty(PREFIX + "AsyncAgeWeight", "2");
		// Both weights are now valid, so only the age unit is left to refuse; 1 second is the
		// lowest unit accepted.
		System.setProperty(PREFIX + "AsyncAgeUnit", "0");
		assertRefused("Autoscaling AsyncAgeUnit must be at least 1 second, but is 0.");
	}

	private static void assertRefused(String message) {
		assertEquals(message, assertThrows(NwSysBatchJobException.class,
				() -> BatchAutoScalingService.getInstance().getAutoScalingFactor()).getMessage());
	}

}
