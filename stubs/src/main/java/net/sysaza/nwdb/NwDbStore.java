// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The one store behind every connection: the committed tables of Documents by table name, and the
 * row locks of the open transactions. A transaction sees the committed rows with its own writes
 * over them. All state is guarded by this object's monitor, on which lock waiters wait.
 */
final class NwDbStore {

	static final String NW_ID = "nwId";
	static final String CREATED_DATE = "nwCreatedDate";
	static final String LAST_MODIFIED_DATE = "nwLastModifiedDate";
	static final String CREATED_BY_USER = "nwCreatedByUser";
	static final String TENANT_STRIPE = "nwTenantStripe";

	private static final List<String> KEPT_ON_UPDATE = List.of(NW_ID, CREATED_DATE, CREATED_BY_USER, TENANT_STRIPE);

	static final NwDbStore INSTANCE = new NwDbStore();

	/**
	 * A row that can be locked.
	 */
	record RowKey(String table, String nwId) {
	}

	private final Map<String, Map<String, Document>> tables = new HashMap<>();
	private final Map<RowKey, NwDbTransaction> locks = new HashMap<>();
	private Instant lastStamp = Instant.EPOCH;

	private NwDbStore() {
	}

	/**
	 * Adds a copy of the document as a new row with a new nwId and the system fields.
	 */
	synchronized String insert(NwDbTransaction tx, String table, Document doc, String user, String tenant) {
		String nwId = UUID.randomUUID().toString();
		String now = stamp();
		Document row = NwDbDocuments.copy(doc);
		row.put(NW_ID, nwId);
		row.put(CREATED_DATE, now);
		row.put(LAST_MODIFIED_DATE, now);
		row.put(CREATED_BY_USER, user);
		row.put(TENANT_STRIPE, tenant);
		tx.writes(table).put(nwId, row);
		return nwId;
	}

	/**
	 * Copies of the rows the statement selects. A locking query locks each row it returns; with
	 * skipLocked, rows locked by another transaction are left out before paging.
	 */
	synchronized List<Document> query(NwDbTransaction tx, NwDbQueryStatement statement) throws NwSysDbException {
		List<Document> candidates = visibleRows(tx, statement.table).stream()
				.filter(statement.filter)
				.sorted(statement.order)
				.toList();
		int wanted = statement.limit < 0 ? Integer.MAX_VALUE : statement.offset + statement.limit;
		int timeout = lockTimeoutSeconds();
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeout);
		List<Document> found = new ArrayList<>();
		for (Document candidate : candidates) {
			if (found.size() >= wanted) {
				break;
			}
			Document row = candidate;
			if (statement.forUpdate) {
				RowKey key = new RowKey(statement.table, candidate.getString(NW_ID));
				NwDbTransaction owner = locks.get(key);
				if (statement.skipLocked && owner != null && owner != tx) {
					continue;
				}
				row = lock(tx, key, statement.filter, deadline, timeout);
			}
			if (row != null) {
				found.add(NwDbDocuments.project(row, statement.fields));
			}
		}
		return found.subList(Math.min(statement.offset, found.size()), found.size());
	}

	/**
	 * Replaces the row, keeping its system fields. Returns the number of rows updated.
	 */
	synchronized int update(NwDbTransaction tx, String table, String nwId, Predicate<Document> tenancy, Document doc)
			throws NwSysDbException {
		int timeout = lockTimeoutSeconds();
		Document current = lock(tx, new RowKey(table, nwId), tenancy, System.nanoTime() + TimeUnit.SECONDS.toNanos(timeout), timeout);
		if (current == null) {
			return 0;
		}
		Document row = NwDbDocuments.copy(doc);
		for (String field : KEPT_ON_UPDATE) {
			row.put(field, current.get(field));
		}
		row.put(LAST_MODIFIED_DATE, stamp());
		tx.writes(table).put(nwId, row);
		return 1;
	}

	synchronized void delete(NwDbTransaction tx, String table, String nwId, Predicate<Document> tenancy) throws NwSysDbException {
		int timeout = lockTimeoutSeconds();
		if (lock(tx, new RowKey(table, nwId), tenancy, System.nanoTime() + TimeUnit.SECONDS.toNanos(timeout), timeout) == null) {
			return;
		}
		if (table(table).containsKey(nwId)) {
			tx.writes(table).put(nwId, null);
		} else {
			tx.writes(table).remove(nwId);
		}
	}

	synchronized void commit(NwDbTransaction tx) {
		tx.writes.forEach((table, rows) -> {
			Map<String, Document> committed = table(table);
			rows.forEach((nwId, row) -> {
				if (row == null) {
					committed.remove(nwId);
				} else {
					committed.put(nwId, row);
				}
			});
		});
		NwServerLogger.trace(() -> String.format("NwDb: committed %d row writes, released %d locks",
				tx.writes.values().stream().mapToInt(Map::size).sum(), tx.lockedRows.size()));
		end(tx);
	}

	synchronized void rollback(NwDbTransaction tx) {
		if (!tx.writes.isEmpty() || !tx.lockedRows.isEmpty()) {
			NwServerLogger.trace(() -> String.format("NwDb: dropped %d row writes, released %d locks",
					tx.writes.values().stream().mapToInt(Map::size).sum(), tx.lockedRows.size()));
		}
		end(tx);
	}

	private void end(NwDbTransaction tx) {
		tx.writes.clear();
		tx.lockedRows.forEach(locks::remove);
		tx.lockedRows.clear();
		notifyAll();
	}

	/**
	 * Waits until no other transaction holds the row, then locks it for tx. Returns the row as tx
	 * sees it then, or null (taking no lock) when it is gone or no longer matches.
	 */
	private @Nullable Document lock(NwDbTransaction tx, RowKey key, Predicate<Document> filter, long deadline, int timeout)
			throws NwSysDbException {
		NwDbTransaction owner;
		while ((owner = locks.get(key)) != null && owner != tx) {
			long left = deadline - System.nanoTime();
			if (left <= 0) {
				throw new NwSysDbException(NwSysDbException.ErrorCode.LOCK_TIMEOUT, key.table(), key.nwId(), String.valueOf(timeout));
			}
			NwServerLogger.trace(() -> "NwDb: waiting for the lock on row " + key.nwId() + " of " + key.table());
			try {
				TimeUnit.NANOSECONDS.timedWait(this, left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new NwSysDbException(NwSysDbException.ErrorCode.LOCK_TIMEOUT, key.table(), key.nwId(), String.valueOf(timeout));
			}
		}
		Document row = visibleRow(tx, key);
		if (row == null || !filter.test(row)) {
			return null;
		}
		locks.put(key, tx);
		tx.lockedRows.add(key);
		return row;
	}

	private @Nullable Document visibleRow(NwDbTransaction tx, RowKey key) {
		Map<String, Document> written = tx.writes.get(key.table());
		if (written != null && written.containsKey(key.nwId())) {
			return written.get(key.nwId());
		}
		return table(key.table()).get(key.nwId());
	}

	/**
	 * The table as tx sees it: committed rows in insertion order, with its writes over them, then
	 * the rows it inserted.
	 */
	private List<Document> visibleRows(NwDbTransaction tx, String table) {
		Map<String, Document> committed = table(table);
		Map<String, Document> written = tx.writes.getOrDefault(table, Map.of());
		List<Document> rows = new ArrayList<>();
		committed.forEach((nwId, row) -> {
			Document visible = written.containsKey(nwId) ? written.get(nwId) : row;
			if (visible != null) {
				rows.add(visible);
			}
		});
		written.forEach((nwId, row) -> {
			if (row != null && !committed.containsKey(nwId)) {
				rows.add(row);
			}
		});
		return rows;
	}

	private Map<String, Document> table(String table) {
		return tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
	}

	/**
	 * Now as system date text, always later than the last stamp so that the dates sort in the order
	 * the writes happened.
	 */
	private String stamp() {
		Instant now = Instant.now();
		lastStamp = now.isAfter(lastStamp) ? now : lastStamp.plusNanos(1);
		return NwDateUtils.toISODateTime(lastStamp);
	}

	private static int lockTimeoutSeconds() {
		return ConfigProperties.getProperty(Integer.class, "NwDbLockTimeoutSeconds", 10);
	}
}
