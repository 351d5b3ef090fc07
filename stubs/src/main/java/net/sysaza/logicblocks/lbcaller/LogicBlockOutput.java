// Stand-in for the logic block engine's output of a logic block.
package net.sysaza.logicblocks.lbcaller;

import org.bson.Document;

public interface LogicBlockOutput {

	Document getOutputRecordData();
}
