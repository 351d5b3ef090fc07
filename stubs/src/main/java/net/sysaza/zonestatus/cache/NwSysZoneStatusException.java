// Stand-in for the zone status service's exception.
package net.sysaza.zonestatus.cache;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

public class NwSysZoneStatusException extends NwSysException {

	public enum ErrorCode implements ErrorCodeBase {

		JOBS_NOT_PERMITTED_TO_RUN_DURING_ZONE_PAUSE("ZONE-00001");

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
			return ErrorLogSeverity.WARNING;
		}
	}

	public NwSysZoneStatusException(ErrorCode errorCode, String... args) {
		super(errorCode, args);
	}
}
