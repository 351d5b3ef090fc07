// Stand-in for the telemetry service's context information: the performance tracking session.
package net.sysaza.utilities.telemetry;

/**
 * The telemetry session that a context belongs to, kept as the context's
 * "NwPerformanceTrackingSessionId" property.
 */
public class TelemetryContextInfo {

	private final String sessionId;

	public TelemetryContextInfo(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}
}
