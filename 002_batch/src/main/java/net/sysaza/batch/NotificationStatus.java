package net.sysaza.batch;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The level of the notification a batch job sends when it ends.
 */
public enum NotificationStatus {

	INFO("Info"),
	SUCCESS("Success"),
	WARNING("Warning"),
	FAILED("Failed");

	private final String label;

	NotificationStatus(String label) {
		this.label = label;
	}

	/**
	 * The label the notification carries as its message status.
	 */
	public @NonNull String getLabel() {
		return label;
	}

}
