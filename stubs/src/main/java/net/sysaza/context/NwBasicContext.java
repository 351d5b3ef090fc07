// Stand-in for the platform's common context implementation.
package net.sysaza.context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwTenantData;
import net.sysaza.nwcontext.NwZoneData;
import net.sysaza.nwdb.NwDbTransaction;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * What user and system contexts share: fixed identity and flags, named properties, and the
 * context's own database transaction, started when a connection first asks for it.
 */
public abstract class NwBasicContext implements NwContext {

	private final String user;
	private final String tenant;
	private final String zone;
	private final String lifecycle;
	private final String transactionId;
	private final boolean forceLoglevel;
	private final boolean workflowAutoHandler;
	private final boolean fullAccessRead;
	private final boolean fullAccessUpdate;
	private final boolean skipAllSecurity;
	private final boolean skipRowSecurity;
	private final Map<String, Object> properties = new HashMap<>();
	private @Nullable NwDbTransaction transaction;

	protected NwBasicContext(@NonNull String user, @NonNull String tenant, @NonNull String zone, @NonNull String lifecycle,
			@NonNull String transactionId, boolean forceLoglevel, boolean workflowAutoHandler, boolean fullAccessRead,
			boolean fullAccessUpdate, boolean skipAllSecurity, boolean skipRowSecurity) {
		this.user = user;
		this.tenant = tenant;
		this.zone = zone;
		this.lifecycle = lifecycle;
		this.transactionId = transactionId;
		this.forceLoglevel = forceLoglevel;
		this.workflowAutoHandler = workflowAutoHandler;
		this.fullAccessRead = fullAccessRead;
		this.fullAccessUpdate = fullAccessUpdate;
		this.skipAllSecurity = skipAllSecurity;
		this.skipRowSecurity = skipRowSecurity;
	}

	@Override
	public <T> @Nullable T getProperty(@NonNull Class<T> type, @NonNull String key) {
		synchronized (properties) {
			return type.cast(properties.get(key));
		}
	}

	@Override
	public <T> T getProperty(@NonNull Class<T> type, @NonNull String key, T defaultValue) {
		T value = getProperty(type, key);
		return value != null ? value : defaultValue;
	}

	@Override
	public void setProperty(@NonNull String key, @Nullable Object value) {
		synchronized (properties) {
			properties.put(key, value);
		}
	}

	@Override
	public boolean hasProperty(@NonNull String key) {
		synchronized (properties) {
			return properties.containsKey(key);
		}
	}

	@Override
	public @NonNull Locale getLocale() {
		return Locale.getDefault();
	}

	@Override
	public @NonNull String getUser() {
		return user;
	}

	@Override
	public @NonNull String getTenant() {
		return tenant;
	}

	@Override
	public @NonNull String getZone() {
		return zone;
	}

	@Override
	public @NonNull String getLifecycle() {
		return lifecycle;
	}

	@Override
	public @NonNull String getTransactionId() {
		return transactionId;
	}

	@Override
	public @NonNull NwZoneData getZoneData() {
		return new NwZoneData(zone);
	}

	@Override
	public @NonNull NwTenantData getTenantData() {
		return new NwTenantData(tenant);
	}

	@Override
	public boolean isForceLoglevel() {
		return forceLoglevel;
	}

	@Override
	public boolean isWorkflowAutoHandler() {
		return workflowAutoHandler;
	}

	@Override
	public boolean getFullAccessRead() {
		return fullAccessRead;
	}

	@Override
	public boolean getFullAccessUpdate() {
		return fullAccessUpdate;
	}

	@Override
	public boolean isSkipAllSecurity() {
		return skipAllSecurity;
	}

	@Override
	public boolean isSkipRowSecurity() {
		return skipRowSecurity;
	}

	/**
	 * The context's own transaction, started on the first call; for the database layer.
	 */
	public synchronized @NonNull NwDbTransaction getDbTransaction() {
		if (transaction == null) {
			transaction = new NwDbTransaction();
		}
		return transaction;
	}

	@Override
	public void commit() {
		NwDbTransaction started = startedTransaction();
		if (started != null) {
			started.commit();
		}
	}

	/**
	 * Drops what the context's transaction has not committed and releases its locks.
	 */
	@Override
	public void close() {
		NwDbTransaction started = startedTransaction();
		if (started != null) {
			started.rollback();
		}
	}

	private synchronized @Nullable NwDbTransaction startedTransaction() {
		return transaction;
	}
}
