// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bson.Document;

/**
 * A transaction of the store: its writes that others do not see yet, and the rows it locks. After
 * commit or rollback it is empty and serves as the next transaction. Locks belong to the
 * transaction, not to a thread. Its state is guarded by the store.
 */
public final class NwDbTransaction {

	/**
	 * Per table, the rows written by nwId in write order; a null row is a deleted one.
	 */
	final Map<String, Map<String, Document>> writes = new HashMap<>();
	final Set<NwDbStore.RowKey> lockedRows = new HashSet<>();

	/**
	 * Makes the writes visible to all and releases the locks.
	 */
	public void commit() {
		NwDbStore.INSTANCE.commit(this);
	}

	/**
	 * Drops the writes and releases the locks.
	 */
	public void rollback() {
		NwDbStore.INSTANCE.rollback(this);
	}

	Map<String, Document> writes(String table) {
		return writes.computeIfAbsent(table, t -> new LinkedHashMap<>());
	}
}
