// Stand-in for the platform's system exception.
package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysException extends NwException {

	/**
	 * The severity that error codes without their own fall back to.
	 */
	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

	public NwSysException(ErrorCodeBase errorCode, String... args) {
		super(errorCode, args);
	}

	public NwSysException(@Nullable Throwable cause, ErrorCodeBase errorCode, String... args) {
		super(cause, errorCode, args);
	}
}
