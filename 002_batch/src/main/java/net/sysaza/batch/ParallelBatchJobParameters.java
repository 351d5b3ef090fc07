/*
 * Parallel jobs get LOW priority unless an implementer overrides getPriority.
 */
package net.sysaza.batch;

public interface ParallelBatchJobParameters extends BatchJobParameters {
    @Override
    default int getPriority() {
        return BatchJobPriority.LOW.getValue();
    }
}
