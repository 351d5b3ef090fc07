// Stand-in for the platform's cache message bus: the kinds of cache messages.
package net.sysaza.dataaccess;

public enum CacheMessageType {
	BATCH_JOB_TYPES
}
