// Stand-in for the messaging framework's request to queue a message.
package net.sysaza.messaging;

import net.sysaza.messaging.models.MessagePayload;

public class MessageQueueRequest {

	private final String messageDefinitionName;
	private final MessagePayload payload;

	public MessageQueueRequest(String messageDefinitionName, MessagePayload payload) {
		this.messageDefinitionName = messageDefinitionName;
		this.payload = payload;
	}

	@Override
	public String toString() {
		return messageDefinitionName + ": " + payload;
	}
}
