// Stand-in for the notification server's notification record.
package net.sysaza.dataaccess;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A notification to a user, written with fluent setters and sent as a Document.
 */
@NwDataEnabled
public class NwNotification {

	@NwDataField(key = "NotificationState")
	private String state;

	@NwDataField(key = "NotificationSource")
	private String source;

	@NwDataField(key = "MessageStatus")
	private String messageStatus;

	@NwDataField(key = "NotificationType")
	private String notificationType;

	@NwDataField(key = "Message")
	private String message;

	@NwDataField(key = "MessageDetails")
	private String messageDetails;

	@NwDataField(key = "TenantId")
	private String tenantId;

	@NwDataField(key = "UserName")
	private String userName;

	@NwDataField(key = "Link")
	private String link;

	public NwNotification(String state, String source) {
		this.state = state;
		this.source = source;
	}

	public NwNotification setMessageStatus(String messageStatus) {
		this.messageStatus = messageStatus;
		return this;
	}

	public NwNotification setNotificationType(String notificationType) {
		this.notificationType = notificationType;
		return this;
	}

	public NwNotification setMessage(String message) {
		this.message = message;
		return this;
	}

	public NwNotification setMessageDetails(String messageDetails) {
		this.messageDetails = messageDetails;
		return this;
	}

	public String getTenantId() {
		return tenantId;
	}

	public NwNotification setTenantId(String tenantId) {
		this.tenantId = tenantId;
		return this;
	}

	public String getUserName() {
		return userName;
	}

	public NwNotification setUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public NwNotification setLink(String link) {
		this.link = link;
		return this;
	}
}
