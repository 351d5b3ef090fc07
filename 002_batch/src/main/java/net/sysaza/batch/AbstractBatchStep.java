/*
 * Base for batch steps that keeps a fixed step context. On orphan adoption it passes the job
 * context stored in the user context under "JobContext", together with this step's context, to the
 * shared default adoption action.
 */
package net.sysaza.batch;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class AbstractBatchStep implements BatchStep {

	protected final BatchStepContext stepContext;

	protected AbstractBatchStep(@NonNull BatchStepContext stepContext) {
		this.stepContext = stepContext;
	}

	@Override
	public final @NonNull BatchStepContext getStepContext() {
		return stepContext;
	}

	@Override
	public void adoptOrphan(@NonNull NwContext nwUserContext) throws NwException {
		BatchJobUtils.defaultAdoptionAction(nwUserContext.getProperty(BatchJobContext.class, "JobContext"), stepContext);
	}

}
