// Stand-in for the job composer's submission parameters.
package net.sysaza.composer;

import java.util.Collection;

/**
 * What the job composer passes along with a job it submits. The data mappings and event
 * notifications are held as the composer gives them; the getters hand them back in the element type
 * the caller reads.
 */
public class JCJobSubmissionParams {

	private String jobCompositionSubmissionId;
	private boolean skipOnDependencyFailure;
	private String notificationUser;
	private Collection<?> dataMappings;
	private String messageDefName;
	private Collection<?> eventNotifications;
	private String actionName;
	private String jobCompositionName;
	private String description;

	public String getJobCompositionSubmissionId() {
		return jobCompositionSubmissionId;
	}

	public JCJobSubmissionParams setJobCompositionSubmissionId(String jobCompositionSubmissionId) {
		this.jobCompositionSubmissionId = jobCompositionSubmissionId;
		return this;
	}

	public boolean shouldSkipOnDependencyFailure() {
		return skipOnDependencyFailure;
	}

	public JCJobSubmissionParams setSkipOnDependencyFailure(boolean skipOnDependencyFailure) {
		this.skipOnDependencyFailure = skipOnDependencyFailure;
		return this;
	}

	public String getNotificationUser() {
		return notificationUser;
	}

	public JCJobSubmissionParams setNotificationUser(String notificationUser) {
		this.notificationUser = notificationUser;
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> Collection<T> getDataMappings() {
		return (Collection<T>) dataMappings;
	}

	public JCJobSubmissionParams setDataMappings(Collection<?> dataMappings) {
		this.dataMappings = dataMappings;
		return this;
	}

	public String getMessageDefName() {
		return messageDefName;
	}

	public JCJobSubmissionParams setMessageDefName(String messageDefName) {
		this.messageDefName = messageDefName;
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> Collection<T> getEventNotifications() {
		return (Collection<T>) eventNotifications;
	}

	public JCJobSubmissionParams setEventNotifications(Collection<?> eventNotifications) {
		this.eventNotifications = eventNotifications;
		return this;
	}

	public String getActionName() {
		return actionName;
	}

	public JCJobSubmissionParams setActionName(String actionName) {
		this.actionName = actionName;
		return this;
	}

	public String getJobCompositionName() {
		return jobCompositionName;
	}

	public JCJobSubmissionParams setJobCompositionName(String jobCompositionName) {
		this.jobCompositionName = jobCompositionName;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public JCJobSubmissionParams setDescription(String description) {
		this.description = description;
		return this;
	}
}
