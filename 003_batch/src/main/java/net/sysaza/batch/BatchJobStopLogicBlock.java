package net.sysaza.batch;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Logic block to support stopping of jobs. Two logic block names are supported:
 * <ul>
 * <li>{@code BatchJobStop} - Stops the job specified by the input record's {@code nwId}</li>
 * <li>{@code BatchJobStopDependencies} - Stops the job specified by the input record's {@code nwId} and its dependent children</li>
 * </ul>
 */
public class BatchJobStopLogicBlock extends LogicBlockBase {

	/**
	 * getName() is compared with these names to choose the behaviour. Any other name stops only
	 * the single job.
	 */
	public static final String STOP_LB_NAME = "BatchJobStop";
	public static final String STOP_DEPENDENCIES_LB_NAME = "BatchJobStopDependencies";

	@Override
	public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) throws NwException {
		final NwContext nwCtx = getNwContext();
		final Document inDoc = logicBlockInput.getInputRecordData();
		// A fresh user context is built with the caller's user, tenant, zone, lifecycle, forced
		// log level and transaction id. try-with-resources closes it once the stop returns.
		try (final NwContext newContext = new NwUserContextBuilder(nwCtx.getUser()).setTenant(nwCtx.getTenant()).setZone(nwCtx.getZone())
				.setLifecycle(nwCtx.getLifecycle()).setForceLoglevel(nwCtx.isForceLoglevel()).setTxId(nwCtx.getTransactionId()).build()) {
			// With BSON Document, a missing nwId yields null, and that null is passed on to stop
			// unchanged.
			final String jobId = inDoc.getString("nwId");
			final boolean stopDependencies = STOP_DEPENDENCIES_LB_NAME.equals(getName());
			final BatchJobContext jobContext = BatchRuntime.getServices().getOperator().stop(newContext, jobId, stopDependencies);
			// The job context fields are merged into the input record and overwrite keys with the
			// same name, so the output shows the job state after the stop.
			inDoc.putAll(NwDataUtils.objectToDocument(jobContext));
		}

		return new LogicBlockOutputDefault.Builder().setOutputRecordData(inDoc).build();
	}
}
