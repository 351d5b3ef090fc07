// Stand-in for the messaging framework: logs each message it is asked to queue.
package net.sysaza.messaging;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;

public final class MessageFramework {

	private MessageFramework() {
	}

	public static void queueMessage(NwContext context, MessageQueueRequest request) {
		NwServerLogger.info(() -> "Message queued by " + context.getUser() + ": " + request);
	}
}
