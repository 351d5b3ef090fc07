// Stand-in for the platform's system context.
package net.sysaza.nwcontext;

import java.util.UUID;

import net.sysaza.context.NwBasicContext;
import net.sysaza.utilities.ConfigProperties;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A context of the system user (setting SystemUser, default "system") in the base tenant (setting
 * BaseTenant, default "base"), in the default zone and lifecycle.
 */
public class NwSystemContext extends NwBasicContext {

	private NwSystemContext() {
		super(ConfigProperties.getProperty(String.class, "SystemUser", "system"), baseTenant(), defaultZone(), defaultLifecycle(),
				UUID.randomUUID().toString(), false, false, false, false, false, false);
	}

	/**
	 * A new system context. It holds nothing until a connection is asked for.
	 */
	public static @NonNull NwSystemContext getSysCtx() {
		return new NwSystemContext();
	}

	public @NonNull String getBaseTenant() {
		return baseTenant();
	}

	static @NonNull String baseTenant() {
		return ConfigProperties.getProperty(String.class, "BaseTenant", "base");
	}

	/**
	 * Setting DefaultZone, default "default".
	 */
	static @NonNull String defaultZone() {
		return ConfigProperties.getProperty(String.class, "DefaultZone", "default");
	}

	/**
	 * Setting DefaultLifecycle, default "default".
	 */
	static @NonNull String defaultLifecycle() {
		return ConfigProperties.getProperty(String.class, "DefaultLifecycle", "default");
	}
}
