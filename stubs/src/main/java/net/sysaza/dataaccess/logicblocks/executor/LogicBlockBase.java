// Stand-in for the logic block engine's base class of logic blocks.
package net.sysaza.dataaccess.logicblocks.executor;

import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * A logic block runs under the name and context that the engine gives it through init.
 */
public abstract class LogicBlockBase {

	private String name;
	private NwContext nwContext;

	/**
	 * The engine's part: names the block and gives it the caller's context before execute.
	 */
	public void init(String name, NwContext nwContext) {
		this.name = name;
		this.nwContext = nwContext;
	}

	public String getName() {
		return name;
	}

	public NwContext getNwContext() {
		return nwContext;
	}

	public abstract LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException;
}
