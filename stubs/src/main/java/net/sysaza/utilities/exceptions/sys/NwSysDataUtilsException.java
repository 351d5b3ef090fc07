// Stand-in for the platform's object/Document mapping failure.
package net.sysaza.utilities.exceptions.sys;

import java.util.Arrays;
import java.util.Objects;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Thrown when an object cannot be written to a Document or read back from one. The messages are in
 * the bundle nwsysdatautilsexception.
 */
public class NwSysDataUtilsException extends NwSysException {

	public enum ErrorCode implements ErrorCodeBase {
		/**
		 * The value is the resource bundle key for the message text.
		 */
		NOT_DATA_ENABLED("DAT-00001"),
		SERIALIZATION_FAILED("DAT-00002"),
		DESERIALIZATION_FAILED("DAT-00003"),
		MISSING_REQUIRED_FIELD("DAT-00004"),
		BAD_VALUE("DAT-00005");

		private final String value;

		ErrorCode(String value) {
			this.value = value;
		}

		@Override
		public String getResourceBundleKey() {
			return value;
		}

		@Override
		public String getErrorType() {
			// The enclosing class names the bundle: "nwsysdatautilsexception".
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}

		@Override
		public ErrorLogSeverity getErrorLogSeverity() {
			return NwSysDataUtilsException.errorLogSeverity;
		}
	}

	/**
	 * Each argument becomes a string; a null element becomes "null". A null array is passed on as
	 * null.
	 */
	public NwSysDataUtilsException(ErrorCode errorCode, @Nullable Object... args) {
		super(errorCode, toStrings(args));
	}

	public NwSysDataUtilsException(@Nullable Throwable cause, ErrorCode errorCode, @Nullable Object... args) {
		super(cause, errorCode, toStrings(args));
	}

	private static String[] toStrings(Object[] args) {
		return args == null ? null : Arrays.stream(args).map(Objects::toString).toArray(String[]::new);
	}
}
