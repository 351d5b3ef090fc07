/*
 * Defines the system exception raised by the batch code and its error codes. Each code carries a
 * resource bundle key of the form BAT-nnnnn and a log severity, which is ERROR for every code
 * declared here, and the constructor turns its arguments into strings for the message.
 */
package net.sysaza.batch;

import java.util.Arrays;
import java.util.Objects;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysBatchJobException extends NwSysException {
    public enum ErrorCode implements ErrorCodeBase {
        DEFAULT("BAT-00000"),

        OPERATOR_BAD_NWID("BAT-00010"),
        OPERATOR_BAD_STATUS("BAT-00011"),
        NW_IDS_NULL_OR_EMPTY("BAT-00012"),

        SCHEDULER_UNKNOWN_JOB_TYPE("BAT-00014"),
        AUTO_SCALING_BAD_WEIGHT("BAT-00015"),
        AUTO_SCALING_BAD_AGE_UNIT("BAT-00016"),
        PARALLEL_UNKNOWN_STEP_TYPE("BAT-00017"),
        ZONES_NULL_OR_EMPTY("BAT-00018"),
        JOB_TYPES_NULL_OR_EMPTY("BAT-00019"),
        JOB_STATUSES_NULL_OR_EMPTY("BAT-00020"),
        AUTO_SCALING_NO_SERVER_CONFIG("BAT-00021"),
        REPOSITORY_MAX_QUERY_LOCK_RETRIES("BAT-00022"),

        DATA_MAPPING_FAILED_TO_SET_VALUE("BAT-00050"),
        DATA_MAPPING_GET_VALUE_INVALID_KEY("BAT-00051"),

        BATCH_JOB_ORPHANED("BAT-00060"),
        BATCH_STEP_ORPHANED("BAT-00061"),
        BATCH_JOB_MAX_ADOPTIONS_EXCEEDED("BAT-00062");

        private final String value;
        private final ErrorLogSeverity errorLogSeverity;

        ErrorCode(String value) {
            this(value, ErrorLogSeverity.ERROR);
        }

        ErrorCode(String value, ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        @Override
        public String getResourceBundleKey() {
            return value;
        }

        @Override
        public String getErrorType() {
            // The enum's declaring class is this exception, so every code reports the type
            // nwsysbatchjobexception.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public ErrorLogSeverity getErrorLogSeverity() {
            // Falls back to the class-level errorLogSeverity when the code has none.
            return errorLogSeverity == null ? NwSysBatchJobException.errorLogSeverity : errorLogSeverity;
        }
    }

    NwSysBatchJobException(ErrorCode errorCode, @Nullable Object... args) {
        // Each argument goes through Objects.toString, so a null argument becomes the text null,
        // while a null array is passed on as null.
        super(errorCode, (args == null ? null : Arrays.stream(args).map(Objects::toString).toArray(String[]::new)));
    }
}
