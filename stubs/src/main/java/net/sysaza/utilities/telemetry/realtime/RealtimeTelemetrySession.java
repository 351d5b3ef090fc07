// Stand-in for the telemetry service's real-time session: logs its name, data points and elapsed time.
package net.sysaza.utilities.telemetry.realtime;

import java.util.Map;

import net.sysaza.context.NwBasicContext;
import net.sysaza.utilities.NwServerLogger;

/**
 * A session that measures the work done while it is open and logs it at trace when closed.
 */
public class RealtimeTelemetrySession implements AutoCloseable {

	private final String name;
	private final Map<String, String> dataPoints;
	private final long start = System.nanoTime();

	private RealtimeTelemetrySession(String name, Map<String, String> dataPoints) {
		this.name = name;
		this.dataPoints = dataPoints;
	}

	public static RealtimeTelemetrySession getInstance(NwBasicContext context, Class<?> sessionClass, String name,
			Map<String, String> dataPoints) {
		NwServerLogger.trace(() -> "Telemetry session " + name + " started for " + context.getUser() + ": " + dataPoints);
		return new RealtimeTelemetrySession(name, dataPoints);
	}

	@Override
	public void close() {
		long elapsedMillis = (System.nanoTime() - start) / 1_000_000;
		NwServerLogger.trace(() -> "Telemetry session " + name + " ended after " + elapsedMillis + " ms: " + dataPoints);
	}
}
