// Stand-in for the messaging framework's message payload.
package net.sysaza.messaging.models;

import java.util.Map;

import org.bson.Document;

public class MessagePayload {

	private final String name;
	private final Map<String, String> values;
	private final Map<String, Document> records;

	public MessagePayload(String name, Map<String, String> values, Map<String, Document> records) {
		this.name = name;
		this.values = values;
		this.records = records;
	}

	@Override
	public String toString() {
		return name + " " + values + " " + records;
	}
}
