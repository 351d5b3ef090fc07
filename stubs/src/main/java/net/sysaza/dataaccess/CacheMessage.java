// Stand-in for the platform's cache message bus: a message telling caches to refresh.
package net.sysaza.dataaccess;

public class CacheMessage {
}
