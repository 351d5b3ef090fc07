/*
 * Records a failure caught by the batch framework as a persistable error: exception class name,
 * message and a formatted stack trace under fixed keys. The capturing constructors never leave the
 * message null, and equality and hashing use only the message.
 */
package net.sysaza.batch;

import java.util.List;
import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public final class FrameworkBatchJobError implements BatchJobError {
    public static final String FRAMEWORK_EXCEPTION_MESSAGE_KEY = "FrameworkExceptionMessage";
    @NwDataField(key = "FrameworkExceptionClass")
    private String className;
    @NwDataField(key = FRAMEWORK_EXCEPTION_MESSAGE_KEY)
    private String message;
    @NwDataField(key = "FrameworkExceptionStackTrace")
    private List<String> stackTrace;

    public FrameworkBatchJobError() {
    }

    /**
     * A null throwable yields only a message; class name and stack trace stay null.
     */
    FrameworkBatchJobError(Throwable t) {
        if (t == null) {
            message = "Null throwable";
            return;
        }
        className = t.getClass().getName();
        message = t.getMessage();
        // For example, a NullPointerException without a message is stored under the text Throwable
        // had a null message.
        if (message == null) {
            message = "Throwable had a null message";
        }
        stackTrace = NwExceptionUtils.prettyStackTrace(t);
    }

    FrameworkBatchJobError(String message) {
        this.message = message == null ? "Job created a null error message" : message;
    }

    @Override
    public @NonNull String getMessage() {
        return message;
    }

    @Override
    public @Nullable String getClassName() {
        return className;
    }

    @Override
    public @Nullable List<String> getStackTrace() {
        return stackTrace;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Errors of different exception classes or stack traces with the same message compare
        // equal.
        if (!(obj instanceof FrameworkBatchJobError that)) {
            return false;
        }
        return Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return message.hashCode();
    }

    @Override
    public String toString() {
        // An IllegalStateException with message boom prints java.lang.IllegalStateException: boom
        // followed by each stack trace line on its own line; a missing class name drops the
        // prefix.
        final StringBuilder sb = new StringBuilder();

        if (className != null) {
            sb.append(className).append(": ");
        }
        sb.append(message);

        if (CollectionUtils.isNotEmpty(stackTrace)) {
            sb.append(System.lineSeparator()).append(String.join(System.lineSeparator(), stackTrace));
        }
        return sb.toString();
    }
}
