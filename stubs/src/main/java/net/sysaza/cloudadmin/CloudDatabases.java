// Stand-in for the platform's description of a target database.
package net.sysaza.cloudadmin;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A target database, by name. In this stand-in every target shares the one in-memory store.
 */
public final class CloudDatabases {

	private final String name;

	public CloudDatabases(@NonNull String name) {
		this.name = name;
	}

	public @NonNull String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
