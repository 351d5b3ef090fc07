// Stand-in for the platform's checked exception.
package net.sysaza.utilities.exceptions;

import net.sysaza.utilities.NwMessageUtils;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A checked exception whose message is the one its error code names, formatted with the arguments.
 */
public class NwException extends Exception {

	private final transient ErrorCodeBase errorCode;
	private final String[] args;

	public NwException(ErrorCodeBase errorCode, String... args) {
		this(null, errorCode, args);
	}

	public NwException(@Nullable Throwable cause, ErrorCodeBase errorCode, String... args) {
		super(cause);
		this.errorCode = errorCode;
		this.args = args;
	}

	@Override
	public String getMessage() {
		return message(errorCode, args);
	}

	static String message(ErrorCodeBase errorCode, String[] args) {
		return NwMessageUtils.getLocalizedMessage(errorCode.getErrorType(), errorCode.getResourceBundleKey(), args);
	}
}
