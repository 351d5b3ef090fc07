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
 * An update of the row with one nwId, made by NwDbUpdateStatementLowLevelBuilder. The document
 * replaces the row, which keeps its system fields and gets a new nwLastModifiedDate.
 */
public final class NwDbUpdateStatement {

	private final String table;
	private final String nwId;
	private final Document doc;
	private final Predicate<Document> tenancy;

	public NwDbUpdateStatement(@NonNull NwContext ctx, Map.@NonNull Entry<String, BdmType> tableEntry, @NonNull Document doc,
			@NonNull String nwId, boolean skipTenancy) {
		this.table = tableEntry.getKey();
		this.nwId = nwId;
		this.doc = doc;
		this.tenancy = NwDbQueryStatement.tenancy(ctx, skipTenancy);
	}

	/**
	 * Locks the row, waiting for another transaction's lock up to the lock timeout, and updates it
	 * in the connection's transaction.
	 */
	public @NonNull NwDbUpdateResult execute(@NonNull NwDbConnection conn) throws NwException {
		return new NwDbUpdateResult(NwDbStore.INSTANCE.update(conn.transaction(), table, nwId, tenancy, doc));
	}
}
