// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwZoneData;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A connection to the store, working in one transaction. Every database, zone and target database
 * shares the one store here, so those arguments only name the target.
 * <p>
 * A connection from getConnection works in its context's own transaction: closing it leaves the
 * transaction to the context, which ends it on commit or close. A connection from
 * getUncachedConnection has a transaction of its own, which close drops unless committed. On
 * either, commit makes the writes visible and releases the locks; further work starts anew.
 */
public final class NwDbConnection implements AutoCloseable {

	private final NwContext ctx;
	private final NwDbTransaction transaction;
	private final boolean ownTransaction;
	private volatile boolean closed;

	private NwDbConnection(NwContext ctx, NwDbTransaction transaction, boolean ownTransaction) {
		this.ctx = ctx;
		this.transaction = transaction;
		this.ownTransaction = ownTransaction;
	}

	public static @NonNull NwDbConnection getConnection(@NonNull NwContext ctx, @NonNull BdmType bdmType) throws NwException {
		if (!(ctx instanceof NwBasicContext basicContext)) {
			throw new IllegalArgumentException("A context of the store must be an NwBasicContext: " + ctx);
		}
		return new NwDbConnection(ctx, basicContext.getDbTransaction(), false);
	}

	public static @NonNull NwDbConnection getConnection(@NonNull NwContext ctx, @NonNull BdmType bdmType, @Nullable NwZoneData zoneData)
			throws NwException {
		return getConnection(ctx, bdmType);
	}

	public static @NonNull NwDbConnection getUncachedConnection(@NonNull NwContext ctx, @NonNull BdmType bdmType) throws NwException {
		return new NwDbConnection(ctx, new NwDbTransaction(), true);
	}

	public static @NonNull NwDbConnection getUncachedConnection(@NonNull NwContext ctx, @NonNull BdmType bdmType,
			@Nullable NwZoneData zoneData, @Nullable CloudDatabases cloudDb) throws NwException {
		return getUncachedConnection(ctx, bdmType);
	}

	public @NonNull NwContext getCtx() {
		return ctx;
	}

	/**
	 * Commits the connection's transaction: the context's own one for a cached connection.
	 */
	public void commit() throws NwException {
		transaction().commit();
	}

	/**
	 * Drops the uncommitted work of an uncached connection; a cached connection leaves it to the
	 * context.
	 */
	@Override
	public void close() throws NwException {
		if (!closed) {
			closed = true;
			if (ownTransaction) {
				transaction.rollback();
			}
		}
	}

	NwDbTransaction transaction() {
		if (closed) {
			throw new IllegalStateException("The connection is closed");
		}
		return transaction;
	}
}
