/*
 * A parallel job that does its work only through steps: initialize reads the items from its
 * parameters and adds one TEST_PARALLEL step for each, and running those steps is left to the
 * ParallelBatchJob base. The Factory links the V2_TEST_PARALLEL type to the Parameters class used
 * to read a job's stored parameters and to the job class built for each context.
 */
package net.sysaza.example;

import java.util.List;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchStepType;
import net.sysaza.batch.ParallelBatchJob;
import net.sysaza.batch.ParallelBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The sample parallel job V2_TEST_PARALLEL: one TEST_PARALLEL step an item of its input.
 */
public class TestParallelJob extends ParallelBatchJob {

	public TestParallelJob(@NonNull BatchJobContext jobContext) {
		super(jobContext);
	}

	@Override
	public void initialize(@NonNull NwContext nwUserContext) {
		BatchJobContext jobContext = getJobContext();
		// The cast holds because Factory.getParametersClass names Parameters for this job type. An
		// empty item list adds no steps; a repeated item adds a step each time it appears.
		for (String item : ((Parameters) jobContext.getParameters()).items) {
			jobContext.addStep(BatchStepType.TEST_PARALLEL, new TestParallelStep.Parameters(item));
		}
	}

	@Override
	public @NonNull String getNotificationMessage(@NonNull NwContext nwContext) {
		// Built from the context's status and progress text at the moment the notification message
		// is asked for.
		return "Squares " + getJobContext().getStatus() + ": " + getJobContext().getProgress();
	}

	/**
	 * The items, one step each.
	 */
	@NwDataEnabled
	public static class Parameters implements ParallelBatchJobParameters {

		@NwDataField(key = "Items", required = true)
		private List<String> items;

		private Parameters() {
		}

		public Parameters(List<String> items) {
			this.items = items;
		}

		@Override
		public @NonNull String getSummary(NwContext nwContext) {
			// items is printed through List.toString, so the items 3 and 4 give "Square each of
			// [3, 4]".
			return "Square each of " + items;
		}
	}

	public static class Factory implements BatchJobFactory {

		@Override
		public Set<BatchJobType> getTypes() {
			return Set.of(BatchJobType.V2_TEST_PARALLEL);
		}

		@Override
		public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
			return Parameters.class;
		}

		@Override
		public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
			return new TestParallelJob(jobContext);
		}
	}
}
