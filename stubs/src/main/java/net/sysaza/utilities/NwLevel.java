// Stand-in for the platform's log levels.
package net.sysaza.utilities;

/**
 * Log levels from the least to the most detailed. A level prints the messages of its own level and
 * of every level above it.
 */
public enum NwLevel {
	ERROR,
	WARNING,
	INFO,
	VERBOSE;

	boolean includes(NwLevel level) {
		return level.ordinal() <= ordinal();
	}
}
