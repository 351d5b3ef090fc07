/*
 * Base for batch jobs that holds the job context and derives notification status and localized
 * details from that context's status. Subclasses supply the job logic and getNotificationMessage,
 * whose text is placed in the details together with the status label, zone and lifecycle.
 */
package net.sysaza.batch;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwMessageUtils;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class AbstractBatchJob implements BatchJob {

	private BatchJobContext jobContext;

	protected AbstractBatchJob(@NonNull BatchJobContext jobContext) {
		this.jobContext = jobContext;
	}

	@Override
	public final @NonNull BatchJobContext getJobContext() {
		return jobContext;
	}

	/**
	 * Package-private, so only code in this package can replace the context that later status and
	 * details calls read.
	 */
	void setJobContext(BatchJobContext jobContext) {
		this.jobContext = jobContext;
	}

	@Override
	public @NonNull NotificationStatus getNotificationStatus() {
		// Only STOPPED, SUCCESS, COMPLETED and FAILED are mapped explicitly; any other status,
		// such as PENDING, reports WARNING.
		return switch (jobContext.getStatus()) {
			case STOPPED -> NotificationStatus.INFO;
			case SUCCESS, COMPLETED -> NotificationStatus.SUCCESS;
			case FAILED -> NotificationStatus.FAILED;
			default -> NotificationStatus.WARNING;
		};
	}

	@Override
	public @NonNull String getNotificationDetails(@NonNull NwContext nwContext) {
		return NwMessageUtils.getLocalizedMessage(nwContext.getLocale(), "batchjobmessages",
				"DEFAULT_NOTIFICATION_DETAILS", new String[] { getNotificationStatus().getLabel(),
						getNotificationMessage(nwContext), jobContext.getZone(), jobContext.getLifecycle() });
	}

}
