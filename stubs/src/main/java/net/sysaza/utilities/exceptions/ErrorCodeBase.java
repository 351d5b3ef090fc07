// Stand-in for the platform's error code contract.
package net.sysaza.utilities.exceptions;

/**
 * An error code names its message: the resource bundle getErrorType() and the key
 * getResourceBundleKey() within it.
 */
public interface ErrorCodeBase {

	String getResourceBundleKey();

	String getErrorType();

	ErrorLogSeverity getErrorLogSeverity();
}
