// Stand-in for the platform's unchecked exception.
package net.sysaza.utilities.exceptions;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The unchecked twin of NwException: its message is the one its error code names.
 */
public class NwRuntimeException extends RuntimeException {

	private final transient ErrorCodeBase errorCode;
	private final String[] args;

	public NwRuntimeException(@Nullable Throwable cause, ErrorCodeBase errorCode, String... args) {
		super(cause);
		this.errorCode = errorCode;
		this.args = args;
	}

	@Override
	public String getMessage() {
		return NwException.message(errorCode, args);
	}
}
