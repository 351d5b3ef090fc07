/*
 * Names the classes used to rebuild a step's stored parameters and errors, either of which may be
 * null, and creates steps from a context.
 */
package net.sysaza.batch;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface BatchStepFactory extends BatchFactory<BatchStepType> {
    @Nullable
    Class<? extends BatchStepParameters> getParametersClass();

    @Nullable
    Class<? extends BatchJobError> getErrorClass();

    @NonNull
    BatchStep getStepInstance(@NonNull BatchStepContext stepContext);
}
