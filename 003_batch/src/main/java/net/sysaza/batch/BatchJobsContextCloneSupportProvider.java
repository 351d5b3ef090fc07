/*
 * Copies the JobCompositionSubmissionId property from one context to another, and uses the same
 * copy step whether a context is cloned or its properties are absorbed back.
 */
package net.sysaza.batch;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

public class BatchJobsContextCloneSupportProvider implements NwContext.CloneSupport {

	@Override
	public void cloneContext(final NwContext originalContext, final NwContext clonedContext) throws NwException {
		cloneProperties(originalContext, clonedContext);
	}

	@Override
	public void absorbProperties(final NwContext originalContext, final NwContext clonedContext) throws NwException {
		cloneProperties(originalContext, clonedContext);
	}

	private static void cloneProperties(final NwContext originalContext, final NwContext clonedContext) {
		// If the source lacks the property, the target is left untouched rather than set to null.
		if (originalContext.hasProperty("JobCompositionSubmissionId")) {
			final String jcSubmissionId = originalContext.getProperty(String.class, "JobCompositionSubmissionId");
			clonedContext.setProperty("JobCompositionSubmissionId", jcSubmissionId);
		}
	}
}
