// Stand-in for the autoscaler's scale-in protection of this server.
package net.sysaza.autoscaling;

import java.util.function.BooleanSupplier;

import net.sysaza.utilities.NwServerLogger;

/**
 * Keeps whether this server is protected from scale-in. Changes run under one lock.
 */
public final class AutoScalingProtectionManager {

	private static final AutoScalingProtectionManager INSTANCE = new AutoScalingProtectionManager();

	private boolean scaleInProtection;

	private AutoScalingProtectionManager() {
	}

	public static AutoScalingProtectionManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs the action under the lock; when it succeeds the server is protected. Returns the
	 * action's result.
	 */
	public synchronized boolean setScaleInProtection(BooleanSupplier action) {
		boolean result = action.getAsBoolean();
		if (result && !scaleInProtection) {
			scaleInProtection = true;
			NwServerLogger.trace(() -> "Scale-in protection set");
		}
		return result;
	}

	public synchronized boolean getScaleInProtection() {
		return scaleInProtection;
	}
}
