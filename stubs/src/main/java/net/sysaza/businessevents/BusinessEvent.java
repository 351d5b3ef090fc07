// Stand-in for the platform's business event: a name and its payload.
package net.sysaza.businessevents;

import org.bson.Document;

public class BusinessEvent {

	private final String name;
	private final Document payload;

	public BusinessEvent(String name, Document payload) {
		this.name = name;
		this.payload = payload;
	}

	@Override
	public String toString() {
		return name + " " + payload.toJson();
	}
}
