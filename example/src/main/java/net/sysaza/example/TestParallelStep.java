/*
 * One TEST_PARALLEL step reads a single item from its parameters, parses it as a long and writes
 * its square into the step summary before marking the step SUCCESS. The Factory links the step
 * type to this Parameters class and to the step class, and gives null as the error class.
 */
package net.sysaza.example;

import java.util.Set;

import net.sysaza.batch.AbstractBatchStep;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchStep;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.batch.BatchStepFactory;
import net.sysaza.batch.BatchStepParameters;
import net.sysaza.batch.BatchStepType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The sample step TEST_PARALLEL: squares its item into its summary. An item that is no whole number
 * throws, which fails the step.
 */
public class TestParallelStep extends AbstractBatchStep {

	public TestParallelStep(@NonNull BatchStepContext stepContext) {
		super(stepContext);
	}

	@Override
	public void execute(@NonNull NwContext context) {
		String item = ((Parameters) stepContext.getParameters()).item;
		// parseLong throws NumberFormatException for text such as "2.5" or " 7", before any
		// summary or status is set.
		long number = Long.parseLong(item);
		// multiplyExact throws ArithmeticException on overflow instead of wrapping: 3037000499
		// squared fits in a long, 3037000500 squared does not. The item "12" gives the summary "12
		// squared is 144".
		stepContext.setSummary(item + " squared is " + Math.multiplyExact(number, number));
		// The status is set last, so a step that throws never reaches SUCCESS.
		stepContext.setStatus(BatchJobStatus.SUCCESS);
	}

	@NwDataEnabled
	public static class Parameters implements BatchStepParameters {

		@NwDataField(key = "Item", required = true)
		private String item;

		private Parameters() {
		}

		public Parameters(String item) {
			this.item = item;
		}
	}

	public static class Factory implements BatchStepFactory {

		@Override
		public Set<BatchStepType> getTypes() {
			return Set.of(BatchStepType.TEST_PARALLEL);
		}

		@Override
		public Class<? extends BatchStepParameters> getParametersClass() {
			return Parameters.class;
		}

		@Override
		public Class<? extends BatchJobError> getErrorClass() {
			return null;
		}

		@Override
		public @NonNull BatchStep getStepInstance(@NonNull BatchStepContext stepContext) {
			return new TestParallelStep(stepContext);
		}
	}
}
