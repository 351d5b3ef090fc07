// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbDeleteStatement;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Builds a delete of the row with one nwId.
 */
public class NwDbDeleteStatementLowLevelBuilder {

	private final NwContext ctx;
	private final Map.Entry<String, BdmType> tableEntry;
	private String nwId;
	private boolean skipTenancy;

	public NwDbDeleteStatementLowLevelBuilder(@NonNull NwContext ctx, Map.@NonNull Entry<String, BdmType> tableEntry) {
		this.ctx = ctx;
		this.tableEntry = tableEntry;
	}

	public @NonNull NwDbDeleteStatementLowLevelBuilder setNwIdFilterCriteria(@NonNull String nwId) {
		this.nwId = nwId;
		return this;
	}

	public @NonNull NwDbDeleteStatementLowLevelBuilder setSkipTenancy(boolean skipTenancy) {
		this.skipTenancy = skipTenancy;
		return this;
	}

	public @NonNull NwDbDeleteStatement build() {
		return new NwDbDeleteStatement(ctx, tableEntry, Objects.requireNonNull(nwId, "nwId filter criteria not set"), skipTenancy);
	}
}
