package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Guards that every framework error code has its text in nwsysbatchjobexception.properties, so no
 * error reaches a user as a bare key.
 */
class NwSysBatchJobExceptionTest {

	@Test
	void everyErrorCodeHasAMessage() {
		assertAll(Arrays.stream(NwSysBatchJobException.ErrorCode.values())
				.map(code -> () -> assertNotEquals(code.getResourceBundleKey(), new NwSysBatchJobException(code).getMessage(),
						code.name())));
	}

}
