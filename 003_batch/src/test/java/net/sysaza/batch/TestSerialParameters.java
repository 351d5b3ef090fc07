package net.sysaza.batch;

import net.sysaza.nwcontext.NwContext;

/**
 * Parameters for the V2_TEST_SERIAL contexts the tests build.
 */
class TestSerialParameters implements SerialBatchJobParameters {

	@Override
	public String getSummary(NwContext nwContext) {
		return "test job";
	}

}
