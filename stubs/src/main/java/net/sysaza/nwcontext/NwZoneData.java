// Stand-in for the platform's zone data.
package net.sysaza.nwcontext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * What is known of a zone: here only its name.
 */
public final class NwZoneData {

	private final String zoneName;

	public NwZoneData(@NonNull String zoneName) {
		this.zoneName = zoneName;
	}

	public @NonNull String getZoneName() {
		return zoneName;
	}
}
