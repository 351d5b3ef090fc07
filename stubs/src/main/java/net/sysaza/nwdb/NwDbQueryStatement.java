// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwConsumer;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A query of one table, made by NwDbQueryStatementLowLevelBuilder. It can be executed more than
 * once.
 */
public final class NwDbQueryStatement {

	private final NwContext ctx;
	private final BdmType bdmType;
	final String table;
	/**
	 * The filter criteria and, unless tenancy is skipped, the context's tenant.
	 */
	final Predicate<Document> filter;
	final Comparator<Document> order;
	final @Nullable List<String> fields;
	final int offset;
	/**
	 * Negative for no limit.
	 */
	final int limit;
	final boolean forUpdate;
	final boolean skipLocked;

	public NwDbQueryStatement(@NonNull NwContext ctx, Map.@NonNull Entry<String, BdmType> tableEntry, @Nullable Document filterCriteria,
			@Nullable List<String> sortOrder, @Nullable List<String> fields, int offset, int limit, boolean skipTenancy, boolean forUpdate,
			boolean skipLocked) {
		this.ctx = ctx;
		this.bdmType = tableEntry.getValue();
		this.table = tableEntry.getKey();
		Document criteria = filterCriteria == null ? null : NwDbDocuments.copy(filterCriteria);
		Predicate<Document> tenancy = tenancy(ctx, skipTenancy);
		this.filter = row -> tenancy.test(row) && NwDbDocuments.matches(row, criteria);
		this.order = NwDbDocuments.order(sortOrder);
		this.fields = fields == null ? null : List.copyOf(fields);
		this.offset = offset;
		this.limit = limit;
		this.forUpdate = forUpdate;
		this.skipLocked = skipLocked;
	}

	/**
	 * Runs the query in the connection's transaction.
	 */
	public @NonNull NwDbQueryResultSet execute(@NonNull NwDbConnection conn) throws NwException {
		return new NwDbQueryResultSet(NwDbStore.INSTANCE.query(conn.transaction(), this));
	}

	/**
	 * Runs the query on the context's own connection and hands each row of the result to the
	 * consumer, which may meanwhile work on that same context.
	 */
	public void executeForEach(@NonNull NwConsumer<Document> consumer) throws NwException {
		try (NwDbConnection conn = NwDbConnection.getConnection(ctx, bdmType);
				NwDbQueryResultSet resultSet = execute(conn)) {
			while (resultSet.hasNext()) {
				consumer.accept(resultSet.next());
			}
		}
	}

	/**
	 * Accepts every row, or only rows of the context's tenant.
	 */
	static Predicate<Document> tenancy(NwContext ctx, boolean skipTenancy) {
		String tenant = ctx.getTenant();
		return row -> skipTenancy || Objects.equals(row.get(NwDbStore.TENANT_STRIPE), tenant);
	}
}
