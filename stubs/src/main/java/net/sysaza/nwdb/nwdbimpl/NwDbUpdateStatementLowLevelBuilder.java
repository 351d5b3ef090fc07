// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbUpdateStatement;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Builds an update of the row with one nwId.
 */
public class NwDbUpdateStatementLowLevelBuilder {

	private final NwContext ctx;
	private final Map.Entry<String, BdmType> tableEntry;
	private final Document doc;
	private String nwId;
	private boolean skipTenancy;

	public NwDbUpdateStatementLowLevelBuilder(@NonNull NwContext ctx, Map.@NonNull Entry<String, BdmType> tableEntry,
			@NonNull Document doc) {
		this.ctx = ctx;
		this.tableEntry = tableEntry;
		this.doc = doc;
	}

	public @NonNull NwDbUpdateStatementLowLevelBuilder setNwIdFilterCriteria(@NonNull String nwId) {
		this.nwId = nwId;
		return this;
	}

	/**
	 * The document replaces the row: patch mode, which every caller turns off, is not stood in for.
	 */
	public @NonNull NwDbUpdateStatementLowLevelBuilder setPatchMode(boolean patchMode) {
		return this;
	}

	public @NonNull NwDbUpdateStatementLowLevelBuilder setSkipTenancy(boolean skipTenancy) {
		this.skipTenancy = skipTenancy;
		return this;
	}

	public @NonNull NwDbUpdateStatement build() {
		return new NwDbUpdateStatement(ctx, tableEntry, doc, Objects.requireNonNull(nwId, "nwId filter criteria not set"), skipTenancy);
	}
}
