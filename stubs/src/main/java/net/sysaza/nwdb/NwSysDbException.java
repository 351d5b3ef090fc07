// Stand-in for the platform's database exception.
package net.sysaza.nwdb;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

/**
 * A failure of the store. Messages come from the bundle nwsysdbexception.
 */
public class NwSysDbException extends NwSysException {

	public enum ErrorCode implements ErrorCodeBase {
		/**
		 * Arguments: table, nwId, seconds waited. The message starts with
		 * "Error executing query lock timeout: ".
		 */
		LOCK_TIMEOUT("DB-00001");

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
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}

		@Override
		public ErrorLogSeverity getErrorLogSeverity() {
			return NwSysDbException.errorLogSeverity;
		}
	}

	NwSysDbException(ErrorCode errorCode, String... args) {
		super(errorCode, args);
	}
}
