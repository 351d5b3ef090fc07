// Stand-in for the platform's user context builder.
package net.sysaza.nwcontext;

import java.util.UUID;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.telemetry.TelemetryContextInfo;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds a user context. Values not set (or set to null) come from settings: the tenant from
 * UserTenant.&lt;user&gt;, else the base tenant; the zone from DefaultZone; the lifecycle from
 * DefaultLifecycle; the transaction id is a new UUID.
 */
public class NwUserContextBuilder {

	final String user;
	private @Nullable String tenant;
	private @Nullable String zone;
	private @Nullable String lifecycle;
	private @Nullable String txId;
	private @Nullable String performanceTrackingSessionId;
	boolean forceLoglevel;
	boolean workflowAutoHandler;
	boolean fullAccessRead;
	boolean fullAccessUpdate;
	boolean skipAllSecurity;
	boolean skipRowSecurity;

	public NwUserContextBuilder(@NonNull String user) {
		this.user = user;
	}

	public @NonNull NwUserContextBuilder setTenant(@Nullable String tenant) {
		this.tenant = tenant;
		return this;
	}

	public @NonNull NwUserContextBuilder setZone(@Nullable String zone) {
		this.zone = zone;
		return this;
	}

	public @NonNull NwUserContextBuilder setLifecycle(@Nullable String lifecycle) {
		this.lifecycle = lifecycle;
		return this;
	}

	public @NonNull NwUserContextBuilder setForceLoglevel(boolean forceLoglevel) {
		this.forceLoglevel = forceLoglevel;
		return this;
	}

	public @NonNull NwUserContextBuilder setIsWorkflowAutoHandler(boolean workflowAutoHandler) {
		this.workflowAutoHandler = workflowAutoHandler;
		return this;
	}

	public @NonNull NwUserContextBuilder setFullAccessRead(boolean fullAccessRead) {
		this.fullAccessRead = fullAccessRead;
		return this;
	}

	public @NonNull NwUserContextBuilder setFullAccessUpdate(boolean fullAccessUpdate) {
		this.fullAccessUpdate = fullAccessUpdate;
		return this;
	}

	public @NonNull NwUserContextBuilder setSkipAllSecurity(boolean skipAllSecurity) {
		this.skipAllSecurity = skipAllSecurity;
		return this;
	}

	public @NonNull NwUserContextBuilder setSkipRowSecurity(boolean skipRowSecurity) {
		this.skipRowSecurity = skipRowSecurity;
		return this;
	}

	/**
	 * Accepted; this stand-in treats async and other contexts alike.
	 */
	public @NonNull NwUserContextBuilder setAsyncType(boolean asyncType) {
		return this;
	}

	public @NonNull NwUserContextBuilder setTxId(@Nullable String txId) {
		this.txId = txId;
		return this;
	}

	/**
	 * Accepted; this stand-in runs no logic blocks to cancel.
	 */
	public @NonNull NwUserContextBuilder cancelLongRunningLb(boolean cancelLongRunningLb) {
		return this;
	}

	/**
	 * A non-null id becomes the context property "NwPerformanceTrackingSessionId", a
	 * TelemetryContextInfo.
	 */
	public @NonNull NwUserContextBuilder setPerformanceTrackingSessionId(@Nullable String performanceTrackingSessionId) {
		this.performanceTrackingSessionId = performanceTrackingSessionId;
		return this;
	}

	/**
	 * Accepted; contexts here are told apart by their transaction id.
	 */
	public @NonNull NwUserContextBuilder setName(@Nullable String name) {
		return this;
	}

	public @NonNull NwUserContext build() {
		NwUserContext context = new NwUserContext(this);
		if (performanceTrackingSessionId != null) {
			context.setProperty("NwPerformanceTrackingSessionId", new TelemetryContextInfo(performanceTrackingSessionId));
		}
		return context;
	}

	String tenant() {
		return tenant != null ? tenant : ConfigProperties.getProperty(String.class, "UserTenant." + user, NwSystemContext.baseTenant());
	}

	String zone() {
		return zone != null ? zone : NwSystemContext.defaultZone();
	}

	String lifecycle() {
		return lifecycle != null ? lifecycle : NwSystemContext.defaultLifecycle();
	}

	String transactionId() {
		return txId != null ? txId : UUID.randomUUID().toString();
	}
}
