// Stand-in for the notification server: logs each notification it is given.
package net.sysaza.dataaccess;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class ServerNotification {

	private ServerNotification() {
	}

	public static void sendNotification(@Nullable NwContext context, Document notification) {
		NwServerLogger.info(() -> "Notification sent: " + notification.toJson());
	}
}
