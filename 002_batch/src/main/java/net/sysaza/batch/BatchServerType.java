package net.sysaza.batch;

/**
 * A {@code BatchServerType} represents the type that an application server needs to have in order to run a {@code BatchJob}.
 *
 */
public enum BatchServerType {
    /**
     * Generation server
     */
    GEN,
    /**
     * Testing server
     */
    APPTEST
}
