/*
 * Inserts an AsyncJobTypes row that gives V2_CUBE_LOAD a weight of 40, then reads getDefaultWeight
 * around the cache's two clear modes. Reads before the insert and after clearAll(false) must still
 * give 100, which shows the weight is kept in the cache and that only clearAll(true) drops it.
 */
package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * Guards where a job type's weight comes from: its AsyncJobTypes row, 100 without one, and kept
 * until a system-level clear drops it.
 */
class BatchJobTypeWeightTest {

	private static final Map.Entry<String, BdmType> TABLE = Map.entry("AsyncJobTypes", BdmType.CLOUDTENANTADMIN);
	private static final BatchJobType TYPE = BatchJobType.V2_CUBE_LOAD;

	@Test
	void weightComesFromTheTableAndIsKeptUntilTheCacheIsCleared() throws Exception {
		BatchJobType.BatchJobTypeCacheMethod cache = new BatchJobType.BatchJobTypeCacheMethod();
		// Read once before the insert, so the default of 100 is what the cache holds when the row
		// appears.
		assertEquals(100, TYPE.getDefaultWeight());

		NwSystemContext sysCtx = NwSystemContext.getSysCtx();
		try (NwDbConnection conn = NwDbConnection.getUncachedConnection(sysCtx, BdmType.CLOUDTENANTADMIN)) {
			new NwDbInsertStatementLowLevelBuilder(sysCtx, TABLE, row(40)).build().execute(conn);
			// The commit makes the row visible outside this uncached connection before the cache
			// loads the weight again.
			conn.commit();
		}
		assertEquals(100, TYPE.getDefaultWeight());
		cache.clearAll(false);
		assertEquals(100, TYPE.getDefaultWeight());
		cache.clearAll(true);
		assertEquals(40, TYPE.getDefaultWeight());
	}

	private static Document row(int weight) {
		return new Document("AsyncJobType", TYPE.name()).append("AsyncJobWeight", weight);
	}

}
