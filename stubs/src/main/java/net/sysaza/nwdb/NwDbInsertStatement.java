// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An insert of one document, made by NwDbInsertStatementLowLevelBuilder. The row gets a new nwId
 * and the system fields, with the context's user and tenant.
 */
public final class NwDbInsertStatement {

	private final NwContext ctx;
	private final String table;
	private final Document doc;

	public NwDbInsertStatement(@NonNull NwContext ctx, Map.@NonNull Entry<String, BdmType> tableEntry, @NonNull Document doc) {
		this.ctx = ctx;
		this.table = tableEntry.getKey();
		this.doc = doc;
	}

	/**
	 * Inserts in the connection's transaction.
	 */
	public @NonNull NwDbInsertResult execute(@NonNull NwDbConnection conn) throws NwException {
		return new NwDbInsertResult(NwDbStore.INSTANCE.insert(conn.transaction(), table, doc, ctx.getUser(), ctx.getTenant()));
	}
}
