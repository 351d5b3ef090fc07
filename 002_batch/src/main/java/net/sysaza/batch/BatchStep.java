/*
 * Declares a runnable batch step that exposes its persisted context and can either execute or take
 * over an orphaned run.
 */
package net.sysaza.batch;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface BatchStep {
    @NonNull
    BatchStepContext getStepContext();

    void execute(@NonNull NwContext context) throws NwException;

    void adoptOrphan(@NonNull NwContext context) throws NwException;
}
