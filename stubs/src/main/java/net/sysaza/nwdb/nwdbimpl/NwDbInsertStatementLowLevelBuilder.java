// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbInsertStatement;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds an insert of one document into a table (name and database).
 */
public class NwDbInsertStatementLowLevelBuilder {

	private final NwContext ctx;
	private final Map.Entry<String, BdmType> tableEntry;
	private final Document doc;

	public NwDbInsertStatementLowLevelBuilder(@NonNull NwContext ctx, Map.@NonNull Entry<String, BdmType> tableEntry,
			@NonNull Document doc) {
		this.ctx = ctx;
		this.tableEntry = tableEntry;
		this.doc = doc;
	}

	/**
	 * The target database shares the one store here.
	 */
	public NwDbInsertStatementLowLevelBuilder(@NonNull NwContext ctx, @Nullable CloudDatabases cloudDb,
			Map.@NonNull Entry<String, BdmType> tableEntry, @NonNull Document doc) {
		this(ctx, tableEntry, doc);
	}

	/**
	 * Accepted; the store runs no processing on writes.
	 */
	public @NonNull NwDbInsertStatementLowLevelBuilder setSkipNateProcessing(boolean skipNateProcessing) {
		return this;
	}

	public @NonNull NwDbInsertStatement build() {
		return new NwDbInsertStatement(ctx, tableEntry, doc);
	}
}
