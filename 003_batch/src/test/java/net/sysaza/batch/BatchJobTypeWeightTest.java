package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * Guards where a job type's weight comes from: its AsyncJobTypes row, 100 without one, and kept
 * until a cache message or a system-level clear drops it.
 */
class BatchJobTypeWeightTest {

	private static final Map.Entry<String, BdmType> TABLE = Map.entry("AsyncJobTypes", BdmType.CLOUDTENANTADMIN);
	private static final BatchJobType TYPE = BatchJobType.V2_CUBE_LOAD;

	@Test
	void weightComesFromTheTableAndIsKeptUntilTheCacheIsCleared() throws Exception {
		BatchJobType.BatchJobTypeCacheMethod cache = new BatchJobType.BatchJobTypeCacheMethod();
		assertEquals(100, TYPE.getDefaultWeight());

		NwSystemContext sysCtx = NwSystemContext.getSysCtx();
		String nwId;
		try (NwDbConnection conn = NwDbConnection.getUncachedConnection(sysCtx, BdmType.CLOUDTENANTADMIN)) {
			nwId = new NwDbInsertStatementLowLevelBuilder(sysCtx, TABLE, row(40)).build().execute(conn).getNwId();
			conn.commit();
		}
		assertEquals(100, TYPE.getDefaultWeight());
		cache.clearAll(false);
		assertEquals(100, TYPE.getDefaultWeight());
		cache.execute(null);
		assertEquals(40, TYPE.getDefaultWeight());

		try (NwDbConnection conn = NwDbConnection.getUncachedConnection(sysCtx, BdmType.CLOUDTENANTADMIN)) {
			new NwDbUpdateStatementLowLevelBuilder(sysCtx, TABLE, row(70)).setNwIdFilterCriteria(nwId).setPatchMode(false)
					.setSkipTenancy(true).build().execute(conn);
			conn.commit();
		}
		assertEquals(40, TYPE.getDefaultWeight());
		cache.clearAll(true);
		assertEquals(70, TYPE.getDefaultWeight());
	}

	private static Document row(int weight) {
		return new Document("AsyncJobType", TYPE.name()).append("AsyncJobWeight", weight);
	}

}
