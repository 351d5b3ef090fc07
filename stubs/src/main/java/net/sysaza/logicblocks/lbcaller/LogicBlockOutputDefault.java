// Stand-in for the logic block engine's plain output of a logic block.
package net.sysaza.logicblocks.lbcaller;

import org.bson.Document;

public final class LogicBlockOutputDefault implements LogicBlockOutput {

	private final Document outputRecordData;

	private LogicBlockOutputDefault(Document outputRecordData) {
		this.outputRecordData = outputRecordData;
	}

	@Override
	public Document getOutputRecordData() {
		return outputRecordData;
	}

	public static class Builder {

		private Document outputRecordData;

		public Builder setOutputRecordData(Document outputRecordData) {
			this.outputRecordData = outputRecordData;
			return this;
		}

		public LogicBlockOutput build() {
			return new LogicBlockOutputDefault(outputRecordData);
		}
	}
}
