// Stand-in for the cloud administration's server settings, read from settings.
package net.sysaza.cloudadmin;

import java.util.Arrays;
import java.util.List;

import net.sysaza.utilities.ConfigProperties;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A server's settings, read from the keys Server.&lt;serverId&gt;.&lt;name&gt;: Zones (comma separated),
 * WorkLimitId, AsyncGenAllWeight, AsyncAgeWeight, AsyncAgeUnit (seconds), AsyncScaleErrorThreshold
 * and AsyncScaleErrorWait (seconds).
 */
public final class CloudServers {

	private final String prefix;

	private CloudServers(String serverId) {
		this.prefix = "Server." + serverId + ".";
	}

	/**
	 * Null when the server has no Zones setting.
	 */
	public static @Nullable CloudServers createSvrDetails(String serverId) {
		CloudServers servers = new CloudServers(serverId);
		return servers.get("Zones") == null ? null : servers;
	}

	private @Nullable String get(String name) {
		return ConfigProperties.getProperty(String.class, prefix + name, null);
	}

	private int getInt(String name) {
		return ConfigProperties.getProperty(Integer.class, prefix + name, 0);
	}

	public List<String> getServerZones() {
		return Arrays.stream(get("Zones").split(",")).map(String::trim).filter(zone -> !zone.isEmpty()).toList();
	}

	public @Nullable String getWorkLimitId() {
		return get("WorkLimitId");
	}

	public int getAsyncGenAllWeight() {
		return getInt("AsyncGenAllWeight");
	}

	public int getAsyncAgeWeight() {
		return getInt("AsyncAgeWeight");
	}

	public int getAsyncAgeUnit() {
		return getInt("AsyncAgeUnit");
	}

	public int getAsyncScaleErrorThreshold() {
		return getInt("AsyncScaleErrorThreshold");
	}

	public int getAsyncScaleErrorWait() {
		return getInt("AsyncScaleErrorWait");
	}
}
