/*
 * Flips the verbose log level of the batch job named by the input's nwId, then merges the returned
 * job context into the input document and hands it back. The operator call runs under a fresh
 * context built from the caller's user, tenant, zone, lifecycle, forced log level and transaction
 * id.
 */
package net.sysaza.batch;

import java.util.Collection;
import java.util.EnumSet;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class LogicBlockToggleVerboseLogging implements SystemLibraryMethod {

	@Override
	public Collection<MethodType> getTypes() {
		return EnumSet.of(MethodType.BATCH_TOGGLE_VERBOSE_LOGGING);
	}

	@Override
	public Document execute(final MethodType type, final NwContext nwCtx, final Document inDoc) throws NwException {
		final String jobId = inDoc.getString("nwId");
		NwServerLogger.trace(() -> "Toggling verbose logging on job " + jobId + " on behalf of user " + nwCtx.getUser());

		// The try-with-resources closes that derived context once the toggle and merge are done.
		try (final NwContext newContext = new NwUserContextBuilder(nwCtx.getUser()).setTenant(nwCtx.getTenant()).setZone(nwCtx.getZone())
				.setLifecycle(nwCtx.getLifecycle()).setForceLoglevel(nwCtx.isForceLoglevel()).setTxId(nwCtx.getTransactionId()).build()) {
			final BatchJobContext jobContext = BatchRuntime.getServices().getOperator().toggleVerboseLogging(newContext, jobId);
			inDoc.putAll(NwDataUtils.objectToDocument(jobContext));
		}

		return inDoc;
	}

}
