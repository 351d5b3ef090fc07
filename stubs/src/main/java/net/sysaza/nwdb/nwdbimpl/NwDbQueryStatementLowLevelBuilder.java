// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Map;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwZoneData;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds a query of one table (name and database). Without settings it returns every row of the
 * context's tenant, in insertion order.
 */
public class NwDbQueryStatementLowLevelBuilder {

	private final NwContext ctx;
	private final Map.Entry<String, BdmType> tableEntry;
	private @Nullable Document filterCriteria;
	private @Nullable List<String> sortOrder;
	private @Nullable List<String> fields;
	private @Nullable Paging paging;
	private boolean skipTenancy;
	private boolean forUpdate;
	private boolean skipLocked;

	public NwDbQueryStatementLowLevelBuilder(@NonNull NwContext ctx, Map.@NonNull Entry<String, BdmType> tableEntry) {
		this.ctx = ctx;
		this.tableEntry = tableEntry;
	}

	/**
	 * The target database shares the one store here.
	 */
	public NwDbQueryStatementLowLevelBuilder(@NonNull NwContext ctx, @Nullable CloudDatabases cloudDb,
			Map.@NonNull Entry<String, BdmType> tableEntry) {
		this(ctx, tableEntry);
	}

	/**
	 * Every zone shares the one store here.
	 */
	public NwDbQueryStatementLowLevelBuilder(@NonNull NwContext ctx, @Nullable NwZoneData zoneData,
			Map.@NonNull Entry<String, BdmType> tableEntry) {
		this(ctx, tableEntry);
	}

	/**
	 * Accepted; the store keeps values as they are given.
	 */
	public @NonNull NwDbQueryStatementLowLevelBuilder setFieldTypeMap(@Nullable Map<String, NwDataFieldType> fieldTypeMap) {
		return this;
	}

	/**
	 * Conditions that must all hold: plain values, or documents of $in, $nin, $lt, $lte, $gt and
	 * $like.
	 */
	public @NonNull NwDbQueryStatementLowLevelBuilder setFilterCriteria(@Nullable Document filterCriteria) {
		this.filterCriteria = filterCriteria;
		return this;
	}

	/**
	 * Field names, each with a "-" prefix for descending.
	 */
	public @NonNull NwDbQueryStatementLowLevelBuilder setSortOrder(@Nullable List<String> sortOrder) {
		this.sortOrder = sortOrder;
		return this;
	}

	/**
	 * The fields returned, besides nwId; all when not set.
	 */
	public @NonNull NwDbQueryStatementLowLevelBuilder setFields(@Nullable List<String> fields) {
		this.fields = fields;
		return this;
	}

	public @NonNull NwDbQueryStatementLowLevelBuilder setPaging(@Nullable Paging paging) {
		this.paging = paging;
		return this;
	}

	/**
	 * With true, rows of every tenant are seen, not only the context's.
	 */
	public @NonNull NwDbQueryStatementLowLevelBuilder setSkipTenancy(boolean skipTenancy) {
		this.skipTenancy = skipTenancy;
		return this;
	}

	/**
	 * Accepted; results are always read whole.
	 */
	public @NonNull NwDbQueryStatementLowLevelBuilder setStreamMode(boolean streamMode) {
		return this;
	}

	/**
	 * With true, the rows returned stay locked until the transaction ends.
	 */
	public @NonNull NwDbQueryStatementLowLevelBuilder setForUpdate(boolean forUpdate) {
		this.forUpdate = forUpdate;
		return this;
	}

	/**
	 * With true, a locking query leaves out rows locked by another transaction instead of waiting
	 * for them.
	 */
	public @NonNull NwDbQueryStatementLowLevelBuilder setSkipLocked(boolean skipLocked) {
		this.skipLocked = skipLocked;
		return this;
	}

	public @NonNull NwDbQueryStatement build() {
		return new NwDbQueryStatement(ctx, tableEntry, filterCriteria, sortOrder, fields, paging == null ? 0 : paging.offset,
				paging == null ? -1 : paging.limit, skipTenancy, forUpdate, skipLocked);
	}
}
