// Stand-in for the zone status cache: paused zones from settings.
package net.sysaza.zonestatus.cache;

import java.util.Arrays;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;

/**
 * A zone is paused when it is listed in the setting PausedZones (comma separated).
 */
public final class ZoneStatusCacheManager {

	private ZoneStatusCacheManager() {
	}

	public static boolean isZonePaused(String zone) {
		return Arrays.stream(ConfigProperties.getProperty(String.class, "PausedZones", "").split(","))
				.map(String::trim)
				.anyMatch(paused -> paused.equals(zone));
	}

	public static boolean isZonePaused(NwContext nwContext, String zone) {
		return isZonePaused(zone);
	}
}
