// Stand-in for the sign-in service: user records from settings.
package net.sysaza.authentication;

import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;

/**
 * Gives a user's record. The user's tenant comes from the setting UserTenant.&lt;user&gt;, else the
 * base tenant (setting BaseTenant).
 */
public final class AuthenticationHandler {

	private AuthenticationHandler() {
	}

	public static Document getUserRecord(String user) {
		String baseTenant = ConfigProperties.getProperty(String.class, "BaseTenant", "base");
		return new Document("nwTenantStripe", ConfigProperties.getProperty(String.class, "UserTenant." + user, baseTenant));
	}
}
