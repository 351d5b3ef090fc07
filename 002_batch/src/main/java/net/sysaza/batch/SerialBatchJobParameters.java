/*
 * Serial jobs get MEDIUM priority unless an implementer overrides getPriority.
 */
package net.sysaza.batch;

public interface SerialBatchJobParameters extends BatchJobParameters {
    @Override
    default int getPriority() {
        return BatchJobPriority.MEDIUM.getValue();
    }
}
