// Stand-in for the platform's autoscaling contract that services implement.
package net.sysaza.autoscaling;

import java.util.Map;

import net.sysaza.utilities.exceptions.NwException;

/**
 * A service that tells the autoscaler how much work waits and whether this server must not be
 * scaled in, and that hears when the server is about to shut down.
 */
public interface AutoScalingService {

	int getAutoScalingFactor() throws NwException;

	boolean needsScaleInProtection();

	/**
	 * Called when the server is told it will shut down; returns a name and value to report.
	 */
	Map.Entry<String, String> onShutdownNotify();

	/**
	 * Called when a shutdown notice is withdrawn.
	 */
	void onShutdownUndo();
}
