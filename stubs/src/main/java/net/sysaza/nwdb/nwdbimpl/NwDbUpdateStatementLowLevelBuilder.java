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
 * Builds an update of the row with one nwId. Patch mode is on unless turned off.
 */
public class NwDbUpdateStatementLowLevelBuilder {

	private final NwContext ctx;
	private final Map.Entry<String, BdmType> tableEntry;
	private final Document doc;
	private String nwId;
	private boolean patchMode = true;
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
	 * With false, the document replaces the row; with true, its fields are merged into the row.
	 */
	public @NonNull NwDbUpdateStatementLowLevelBuilder setPatchMode(boolean patchMode) {
		this.patchMode = patchMode;
		return this;
	}

	public @NonNull NwDbUpdateStatementLowLevelBuilder setSkipTenancy(boolean skipTenancy) {
		this.skipTenancy = skipTenancy;
		return this;
	}

	public @NonNull NwDbUpdateStatement build() {
		return new NwDbUpdateStatement(ctx, tableEntry, doc, Objects.requireNonNull(nwId, "nwId filter criteria not set"), patchMode,
				skipTenancy);
	}
}
