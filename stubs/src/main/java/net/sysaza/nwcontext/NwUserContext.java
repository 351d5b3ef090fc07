// Stand-in for the platform's user context.
package net.sysaza.nwcontext;

import net.sysaza.context.NwBasicContext;

/**
 * A context of a user, made by NwUserContextBuilder.
 */
public class NwUserContext extends NwBasicContext {

	NwUserContext(NwUserContextBuilder builder) {
		super(builder.user, builder.tenant(), builder.zone(), builder.lifecycle(), builder.transactionId(), builder.forceLoglevel,
				builder.workflowAutoHandler, builder.fullAccessRead, builder.fullAccessUpdate, builder.skipAllSecurity,
				builder.skipRowSecurity);
	}
}
