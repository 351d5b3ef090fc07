// Stand-in for the platform's document database layer: an in-memory store.
package net.sysaza.nwdb;

/**
 * The outcome of an update.
 */
public final class NwDbUpdateResult {

	private final int numberOfRecordsUpdated;

	NwDbUpdateResult(int numberOfRecordsUpdated) {
		this.numberOfRecordsUpdated = numberOfRecordsUpdated;
	}

	/**
	 * 1, or 0 when no such row was seen.
	 */
	public int getNumberOfRecordsUpdated() {
		return numberOfRecordsUpdated;
	}
}
