// Stand-in for the platform's request context.
package net.sysaza.nwcontext;

import java.util.Locale;

import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Who works where: user, tenant, zone and lifecycle, with access flags, named properties and the
 * context's own database transaction. close() drops what was not committed and releases its locks.
 */
public interface NwContext extends AutoCloseable {

	/**
	 * Copies what a feature keeps in a context when the platform clones a context or takes the
	 * properties of a clone back.
	 */
	interface CloneSupport {

		void cloneContext(NwContext originalContext, NwContext clonedContext) throws NwException;

		void absorbProperties(NwContext originalContext, NwContext clonedContext) throws NwException;
	}

	/**
	 * The property, or null when absent.
	 *
	 * @throws ClassCastException when the property is not of that type
	 */
	<T> @Nullable T getProperty(@NonNull Class<T> type, @NonNull String key);

	/**
	 * The property, or the default when it is absent or null.
	 */
	<T> T getProperty(@NonNull Class<T> type, @NonNull String key, T defaultValue);

	void setProperty(@NonNull String key, @Nullable Object value);

	boolean hasProperty(@NonNull String key);

	@NonNull Locale getLocale();

	@NonNull String getUser();

	@NonNull String getTenant();

	@NonNull String getZone();

	@NonNull String getLifecycle();

	@NonNull String getTransactionId();

	@NonNull NwZoneData getZoneData();

	@NonNull NwTenantData getTenantData();

	boolean isForceLoglevel();

	boolean isWorkflowAutoHandler();

	boolean getFullAccessRead();

	boolean getFullAccessUpdate();

	boolean isSkipAllSecurity();

	boolean isSkipRowSecurity();

	/**
	 * Commits the context's transaction, if it has started one.
	 */
	void commit() throws NwException;

	@Override
	void close() throws NwException;
}
