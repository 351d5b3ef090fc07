// Stand-in for the platform's date utilities.
package net.sysaza.utilities;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Date and time text as the store writes it.
 */
public final class NwDateUtils {

	/**
	 * UTC with always nine fraction digits, so the text has a fixed width, sorts in time order and
	 * parses with Instant.parse.
	 */
	private static final DateTimeFormatter ISO_DATE_TIME =
			DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSS'Z'").withZone(ZoneOffset.UTC);

	private NwDateUtils() {
	}

	/**
	 * The time in UTC, for example 2024-05-01T12:00:00.120000000Z. A time without a zone (a
	 * LocalDateTime) is taken as UTC.
	 */
	public static @NonNull String toISODateTime(@NonNull TemporalAccessor temporal) {
		return ISO_DATE_TIME.format(temporal);
	}
}
