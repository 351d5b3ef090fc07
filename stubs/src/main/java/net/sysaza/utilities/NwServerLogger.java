// Stand-in for the platform's server logger: writes to standard error.
package net.sysaza.utilities;

import java.time.Instant;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Static logging to standard error. Each line carries the time, the level, the thread's context and
 * request id. Trace lines are printed only when the thread's or the configured level is VERBOSE.
 */
public final class NwServerLogger {

	private static final ThreadLocal<String> CONTEXT = new ThreadLocal<>();
	private static final ThreadLocal<String> REQUEST_ID = new ThreadLocal<>();
	private static final ThreadLocal<NwLevel> CONTEXT_LEVEL = new ThreadLocal<>();

	private NwServerLogger() {
	}

	public static void setContext(String tenant, String user) {
		CONTEXT.set(tenant + "/" + user);
		CONTEXT_LEVEL.set(null);
	}

	public static void setContext(String tenant, String user, String zone, boolean forceLogLevel) {
		CONTEXT.set(tenant + "/" + user + "/" + zone);
		CONTEXT_LEVEL.set(forceLogLevel ? NwLevel.VERBOSE : null);
	}

	public static void setRequestId(@Nullable String requestId) {
		REQUEST_ID.set(requestId);
	}

	public static void setContextLevel(@Nullable NwLevel level) {
		CONTEXT_LEVEL.set(level);
	}

	public static void info(Supplier<String> message) {
		log(NwLevel.INFO, message, null);
	}

	public static void info(Supplier<String> message, Throwable throwable) {
		log(NwLevel.INFO, message, throwable);
	}

	public static void warning(String message) {
		log(NwLevel.WARNING, () -> message, null);
	}

	public static void warning(Supplier<String> message) {
		log(NwLevel.WARNING, message, null);
	}

	public static void warning(Supplier<String> message, Throwable throwable) {
		log(NwLevel.WARNING, message, throwable);
	}

	public static void error(String message, Throwable throwable) {
		log(NwLevel.ERROR, () -> message, throwable);
	}

	public static void error(Supplier<String> message) {
		log(NwLevel.ERROR, message, null);
	}

	public static void error(Supplier<String> message, Throwable throwable) {
		log(NwLevel.ERROR, message, throwable);
	}

	public static void trace(Supplier<String> message) {
		log(NwLevel.VERBOSE, message, null);
	}

	private static void log(NwLevel level, Supplier<String> message, @Nullable Throwable throwable) {
		NwLevel threadLevel = CONTEXT_LEVEL.get();
		if (!ConfigProperties.getLogLevel().includes(level) && (threadLevel == null || !threadLevel.includes(level))) {
			return;
		}
		StringBuilder line = new StringBuilder().append(Instant.now()).append(' ').append(level)
				.append(" [").append(Thread.currentThread().getName()).append(']');
		if (CONTEXT.get() != null) {
			line.append(" [").append(CONTEXT.get()).append(']');
		}
		if (REQUEST_ID.get() != null) {
			line.append(" [").append(REQUEST_ID.get()).append(']');
		}
		line.append(' ').append(message.get());
		synchronized (System.err) {
			System.err.println(line);
			if (throwable != null) {
				throwable.printStackTrace(System.err);
			}
		}
	}
}
