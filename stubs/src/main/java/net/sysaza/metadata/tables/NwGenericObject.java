// Stand-in for the platform's base class of stored records with their system fields.
package net.sysaza.metadata.tables;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * The system fields that the store writes into every record.
 */
@NwDataEnabled
public class NwGenericObject {

	@NwDataField(key = "nwId")
	private String nwId;

	@NwDataField(key = "nwTenantStripe")
	private String nwTenantStripe;

	@NwDataField(key = "nwCreatedByUser")
	private String nwCreatedByUser;

	@NwDataField(key = "nwCreatedDate")
	private String nwCreatedDate;

	@NwDataField(key = "nwLastModifiedDate")
	private String nwLastModifiedDate;

	public String getNwId() {
		return nwId;
	}

	public String getTenantStripe() {
		return nwTenantStripe;
	}

	public String getCreatedByUser() {
		return nwCreatedByUser;
	}

	/**
	 * The creation time as the store wrote it.
	 */
	public String getCreatedDateRaw() {
		return nwCreatedDate;
	}
}
