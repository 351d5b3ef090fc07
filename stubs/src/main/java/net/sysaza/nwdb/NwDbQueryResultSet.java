// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb;

import java.util.Iterator;
import java.util.List;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The rows a query returned: copies the caller may change.
 */
public final class NwDbQueryResultSet implements AutoCloseable {

	private final Iterator<Document> rows;

	NwDbQueryResultSet(List<Document> rows) {
		this.rows = rows.iterator();
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public @NonNull Document next() {
		return rows.next();
	}

	@Override
	public void close() {
		// Nothing is held open.
	}
}
