// Stand-in for the platform's kinds of database.
package net.sysaza.dataaccess;

/**
 * The database a table lives in. In this stand-in all of them share the one in-memory store.
 */
public enum BdmType {
	CLOUDADMIN,
	CLOUDTENANTADMIN
}
