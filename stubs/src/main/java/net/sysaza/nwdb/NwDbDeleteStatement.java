// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb;

import java.util.Map;
import java.util.function.Predicate;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A delete of the row with one nwId, made by NwDbDeleteStatementLowLevelBuilder.
 */
public final class NwDbDeleteStatement {

	private final String table;
	private final String nwId;
	private final Predicate<Document> tenancy;

	public NwDbDeleteStatement(@NonNull NwContext ctx, Map.@NonNull Entry<String, BdmType> tableEntry, @NonNull String nwId,
			boolean skipTenancy) {
		this.table = tableEntry.getKey();
		this.nwId = nwId;
		this.tenancy = NwDbQueryStatement.tenancy(ctx, skipTenancy);
	}

	/**
	 * Locks the row, waiting for another transaction's lock up to the lock timeout, and deletes it
	 * in the connection's transaction. A missing row is no error.
	 */
	public void execute(@NonNull NwDbConnection conn) throws NwException {
		NwDbStore.INSTANCE.delete(conn.transaction(), table, nwId, tenancy);
	}
}
