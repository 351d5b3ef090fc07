// Stand-in for the platform's exception helpers.
package net.sysaza.utilities.exceptions;

import java.util.ArrayList;
import java.util.List;

public final class NwExceptionUtils {

	private NwExceptionUtils() {
	}

	/**
	 * The stack trace as lines: each frame as "at ...", each cause introduced by "Caused by: ".
	 */
	public static List<String> prettyStackTrace(Throwable throwable) {
		List<String> lines = new ArrayList<>();
		for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t != throwable) {
				lines.add("Caused by: " + t);
			}
			for (StackTraceElement element : t.getStackTrace()) {
				lines.add("\tat " + element);
			}
		}
		return lines;
	}
}
