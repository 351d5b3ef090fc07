/*
 * One entry in a job's status history: a status with the host, server name and adoption count
 * recorded at that moment, mapped through the NwData annotations. The moment is kept as an Instant
 * in memory and written as text under "JobTimestamp". When reading, the older "Timestamp" key is
 * used if "JobTimestamp" is absent.
 */
package net.sysaza.batch;

import java.time.Instant;
import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@NwDataEnabled
public final class BatchJobStatusHistory {

	@NwDataField(key = "Timestamp")
	private String legacyTimestamp;

	@NwDataField(key = "JobTimestamp")
	private String timestamp;

	/**
	 * Not mapped itself; preSerialize writes it out as timestamp text and postDeserialize rebuilds
	 * it from that text.
	 */
	private Instant instant;

	@NwDataField(key = "JobStatus", required = true)
	private BatchJobStatus status;

	@NwDataField(key = "JobHost")
	private String host;

	@NwDataField(key = "JobServerName")
	private String serverName;

	@NwDataField(key = "JobAdoptionCount")
	private int adoptionCount;


	/**
	 * Creates an empty instance of this class. This constructor, presented for the sake
	 * of transforming to {@link Document} and vice versa, should not be explicitly invoked.
	 */
	public BatchJobStatusHistory() {
	}

	@NwDataPreSerialization
	private void preSerialize() {
		// Requires instant to be set, as the package constructor or postDeserialize leave it.
		timestamp = instant.toString();
	}

	@NwDataPostDeserialization
	private void postDeserialize() {
		// Prefers the newer key; if both keys are null, Instant.parse receives null and throws.
		instant = Instant.parse(timestamp != null ? timestamp : legacyTimestamp);
	}

	BatchJobStatusHistory(Instant instant, BatchJobStatus status, String host, String serverName, int adoptionCount) {
		this.instant = instant;
		this.status = status;
		this.host = host;
		this.serverName = serverName;
		this.adoptionCount = adoptionCount;
	}

	public Instant getInstant() {
		return instant;
	}

	public BatchJobStatus getStatus() {
		return status;
	}

	int getAdoptionCount() {
		return adoptionCount;
	}

	public String getHost() {
		return host;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Entries with the same status, host, server name and adoption count are equal even when
		// their instants differ.
		if (!(obj instanceof BatchJobStatusHistory that)) {
			return false;
		}
		return status == that.status
				&& Objects.equals(host, that.host)
				&& Objects.equals(serverName, that.serverName)
				&& adoptionCount == that.adoptionCount;
	}

	@Override
	public int hashCode() {
		// instant is left out, matching equals
		return Objects.hash(status, host, serverName, adoptionCount);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
	}

}
