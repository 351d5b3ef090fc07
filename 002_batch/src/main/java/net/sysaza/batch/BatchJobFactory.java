package net.sysaza.batch;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A factory keyed by BatchJobType constants. It supplies the parameters class, optional results
 * and error classes, and job instances.
 */
public interface BatchJobFactory extends BatchFactory<BatchJobType> {

	/**
	 * Provides the class of parameters associated to every type of job.
	 * @return the class of parameters for all the job types that this factory represents
	 * {@link BatchJobParameters} cannot be null and each class has to extend this interface
	 */
	@NonNull
	Class<? extends BatchJobParameters> getParametersClass();

	/**
	 * Null by default, meaning this factory's job types declare no results class.
	 */
	default @Nullable Class<? extends BatchJobResults> getResultsClass() {
		return null;
	}

	/**
	 * Null by default, meaning this factory's job types declare no error class.
	 */
	default @Nullable Class<? extends BatchJobError> getErrorClass() {
		return null;
	}

	/**
	 * Provides the actual instance of a batch job class. For proper implementation of
	 * this method, overriding methods need to declare the return class as
	 * <pre>
	 * {@code
	 * &#064;Override
	 * public SampleBatchJob getJobInstance(BatchJobContext jobContext) {
	 *     return new SampleBatchJob(jobContext);
	 * }
	 * }
	 * </pre>
	 * where <code>SampleBatchJob</code> the class extending the {@link AbstractBatchJob}
	 * that represents some given job. This is useful in the cases when the particular
	 * methods need to override this by providing a more specific method to instantiate, for
	 * example, a <code>SampleParameters</code> class (extending {@link BatchJobParameters})
	 * to instantiate a <code>SampleBatchJob</code>.
	 *
	 * @param jobContext The context that will have associated the newly-created job instance
	 * @return a concrete instance of this class implementing the necessary logic
	 */
	@NonNull
	BatchJob getJobInstance(@NonNull BatchJobContext jobContext);

}
