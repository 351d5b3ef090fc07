// Stand-in for the platform's argument checks.
package net.sysaza.utilities;

import java.util.Collection;
import java.util.Map;

/**
 * Each check throws IllegalArgumentException with the message when the value is null or empty.
 */
public final class NwDebugUtils {

	private NwDebugUtils() {
	}

	public static void requireNonEmpty(String value, String message) {
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void requireNonEmpty(Collection<?> value, String message) {
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void requireNonEmpty(Map<?, ?> value, String message) {
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}
}
