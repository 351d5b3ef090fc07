// Stand-in for the business event service: logs each event it is given.
package net.sysaza.businessevents;

import net.sysaza.context.NwBasicContext;
import net.sysaza.utilities.NwServerLogger;

public final class BusinessEventService {

	private static final BusinessEventService SERVICE = new BusinessEventService();

	private BusinessEventService() {
	}

	public static BusinessEventService getService() {
		return SERVICE;
	}

	public void queueBusinessEvent(NwBasicContext context, BusinessEvent event) {
		NwServerLogger.info(() -> "Business event queued by " + context.getUser() + ": " + event);
	}
}
