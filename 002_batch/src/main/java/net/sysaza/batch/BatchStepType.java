/*
 * Enumerates the step kinds used to look up step factories.
 */
package net.sysaza.batch;

public enum BatchStepType {
    APPTEST_PARALLEL,
    CUBE_LOAD,
    DATA_GEN,
    EXECUTE_REPORT,
    GENERATION,
    LOGIC_BLOCK_TEST_PARALLEL,
    TEST_PARALLEL,
    PSR_APPTEST_PARALLEL
}
