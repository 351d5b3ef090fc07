// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb.nwdbimpl;

/**
 * Which rows of a sorted result a query returns.
 */
public final class Paging {

	/**
	 * The first row only.
	 */
	public static final Paging LIMIT_ONE_OFFSET_ZERO = new Paging(1, 0);

	final int limit;
	final int offset;

	private Paging(int limit, int offset) {
		this.limit = limit;
		this.offset = offset;
	}
}
