/*
 * Priority levels with integer values rising from LOW at 25 to ADMIN at 100.
 */
package net.sysaza.batch;

public enum BatchJobPriority {

	LOW(25),
	MEDIUM(50),
	HIGH(75),
	ADMIN(100);

    private final int value;

    BatchJobPriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
