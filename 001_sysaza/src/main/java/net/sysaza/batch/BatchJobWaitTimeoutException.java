/*
 * Signals that waiting on batch jobs ran out of time, and carries the set of job details it was
 * given. A nested enum provides the single error code, whose resource key equals its name and
 * whose severity is WARNING.
 */
package net.sysaza.batch;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class BatchJobWaitTimeoutException extends NwRuntimeException {


    /**
     * Marked transient, so it is skipped by Java serialization and reads back as null after
     * deserialization.
     */
    private final transient Set<BatchJobDetails> jobDetailsSet;


    public enum ErrorCode implements ErrorCodeBase {

        BATCH_JOB_WAIT_TIMEOUT("BATCH_JOB_WAIT_TIMEOUT");

        private final String value;

        ErrorCode(final String value){
            this.value = value;
        }

        @Override
        public String getResourceBundleKey(){
            return value;
        }

        @Override
        public String getErrorType(){
            // The first getDeclaringClass gives ErrorCode, and the second gives the enclosing
            // exception class. The result is "batchjobwaittimeoutexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public ErrorLogSeverity getErrorLogSeverity(){
            return ErrorLogSeverity.WARNING;
        }

    }


    /**
     * Package-private, so only code in this package can create it.
     */
    BatchJobWaitTimeoutException(final @NonNull Set<BatchJobDetails> jobDetailsSet, final @NonNull Throwable cause, final @NonNull ErrorCodeBase errorCode, final @Nullable Object... args){
        // Each argument is converted with Objects.toString, so a null element becomes "null". A
        // null array is passed on as null.
        super(cause, errorCode,
                args != null ?
                        Arrays.stream(args).map(Objects::toString).toArray(String[]::new) : null);
        this.jobDetailsSet = jobDetailsSet;
    }


    public Set<BatchJobDetails> getJobDetails(){
        return jobDetailsSet;
    }

}
