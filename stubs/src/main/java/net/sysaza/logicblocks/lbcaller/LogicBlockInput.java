// Stand-in for the logic block engine's input of a logic block.
package net.sysaza.logicblocks.lbcaller;

import org.bson.Document;

public class LogicBlockInput {

	private final Document inputRecordData;

	public LogicBlockInput(Document inputRecordData) {
		this.inputRecordData = inputRecordData;
	}

	public Document getInputRecordData() {
		return inputRecordData;
	}
}
