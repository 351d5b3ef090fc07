// Stand-in for the logic block debugger's targets.
package net.sysaza.debugging;

import net.sysaza.nwcontext.NwContext;

public final class DebugTargetHandler {

	private DebugTargetHandler() {
	}

	/**
	 * True when the context carries the property DebugLogicBlocks set to true.
	 */
	public static boolean isContextDebuggingLBs(NwContext nwContext) {
		return Boolean.TRUE.equals(nwContext.getProperty(Boolean.class, "DebugLogicBlocks"));
	}
}
