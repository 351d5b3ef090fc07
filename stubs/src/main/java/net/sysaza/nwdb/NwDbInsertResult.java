// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The outcome of an insert.
 */
public final class NwDbInsertResult {

	private final String nwId;

	NwDbInsertResult(String nwId) {
		this.nwId = nwId;
	}

	/**
	 * The nwId the new row got.
	 */
	public @NonNull String getNwId() {
		return nwId;
	}
}
