// Stand-in for the platform's tenant work limit tracker.
package net.sysaza.tenantworklimit;

import java.util.HashMap;
import java.util.Map;

import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The weight of work in use per work limit id, in memory. The limit of an id is the setting
 * WorkLimit.&lt;id&gt;; without it there is no limit.
 */
public final class TenantWorkTracker {

	private static final TenantWorkTracker INSTANCE = new TenantWorkTracker();

	private final Map<String, Integer> inUse = new HashMap<>();

	private TenantWorkTracker() {
	}

	public static @NonNull TenantWorkTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Changes the weight in use of both ids by amount, unless a positive amount would pass the
	 * limit of either; then nothing changes and false is returned. A null id is not tracked. The
	 * change takes effect at once, whatever becomes of the connection's transaction.
	 */
	public synchronized boolean updateInUse(@NonNull NwDbConnection conn, @Nullable String tenantWorkLimitId,
			@Nullable String serverWorkLimitId, int amount) {
		if (amount > 0 && (wouldPassLimit(tenantWorkLimitId, amount) || wouldPassLimit(serverWorkLimitId, amount))) {
			NwServerLogger.trace(() -> String.format("Work limit reached: tenant %s, server %s, amount %d", tenantWorkLimitId,
					serverWorkLimitId, amount));
			return false;
		}
		change(tenantWorkLimitId, amount);
		change(serverWorkLimitId, amount);
		return true;
	}

	private boolean wouldPassLimit(@Nullable String workLimitId, int amount) {
		if (workLimitId == null) {
			return false;
		}
		Integer limit = ConfigProperties.getProperty(Integer.class, "WorkLimit." + workLimitId, null);
		return limit != null && inUse.getOrDefault(workLimitId, 0) + amount > limit;
	}

	private void change(@Nullable String workLimitId, int amount) {
		if (workLimitId != null) {
			inUse.merge(workLimitId, amount, Integer::sum);
		}
	}
}
