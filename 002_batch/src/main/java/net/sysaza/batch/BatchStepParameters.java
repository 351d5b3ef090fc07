package net.sysaza.batch;

/**
 * Marker interface for parameterizable {@code BatchStep}
 *
 */
public interface BatchStepParameters {
}
