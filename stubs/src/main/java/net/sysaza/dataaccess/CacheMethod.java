// Stand-in for the platform's cache message bus: a cache that reacts to cache messages.
package net.sysaza.dataaccess;

import java.util.Set;

public interface CacheMethod {

	/**
	 * The message types this cache reacts to.
	 */
	Set<CacheMessageType> getTypes();

	void execute(CacheMessage cacheMessage);

	/**
	 * Clears the cache; clearSys tells that system-level caches are cleared too.
	 */
	void clearAll(boolean clearSys);
}
