// Stand-in for the platform's tenant data.
package net.sysaza.nwcontext;

import net.sysaza.utilities.ConfigProperties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * What is known of a tenant, from settings.
 */
public final class NwTenantData {

	private final String tenant;

	public NwTenantData(@NonNull String tenant) {
		this.tenant = tenant;
	}

	/**
	 * The work limit the tenant's jobs count against: setting TenantWorkLimitId.&lt;tenant&gt;, or
	 * null.
	 */
	public @Nullable String getWorkLimitId() {
		return ConfigProperties.getProperty(String.class, "TenantWorkLimitId." + tenant, null);
	}

	/**
	 * The data of the zone. Every zone is known here, so the flag has no effect.
	 */
	public @NonNull NwZoneData getZoneData(@NonNull String zone, boolean mustExist) {
		return new NwZoneData(zone);
	}
}
