/*
 * Enumerates the kinds of batch job, each with a display label and the server type needed to run
 * it, which is GEN unless an APPTEST type is given. A job type's default weight is fetched from
 * the repository obtained through BatchRuntime the first time it is asked for, then kept in a
 * shared cache with no expiry. The nested cache method empties that cache on a BATCH_JOB_TYPES
 * cache message or a system-wide clear, so the next lookup reloads from the repository.
 */
package net.sysaza.batch;

import java.util.Set;

import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.utilities.NwServerLogger;

import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;

public enum BatchJobType {
    V2_APPGEN("Application Generation"),
    V2_APPTEST("Test Suite", BatchServerType.APPTEST),
    V2_APPTESTACTION("Test Action", BatchServerType.APPTEST),
    V2_APPTESTALL("Run all Test Suites", BatchServerType.APPTEST),
    V2_APPTEST_COMPARE("Compare Batch Test Runs", BatchServerType.APPTEST),
    V2_APPTEST_PSR("Run Test Suites PSR, non-debug", BatchServerType.APPTEST),
    V2_APPTEST_ALL_PSR("Run All Application Tests in PSR Mode", BatchServerType.APPTEST),
    V2_ASYNC_LB("Background Task"),
    V2_BUNDLE("Bundle Task"),
    V2_CUBE_DATA_DELETION("Cube Data Deletion"),
    V2_CUBE_LOAD("Cube Load"),
    V2_CUBE_REBUILD("Cube Rebuild"),
    V2_DATA_EXPORT("Data Export"),
    V2_DATA_GEN("Data Generation"),
    V2_DATA_IMPORT("Data Import"),
    V2_EXECUTE_COMPOSABLE_REPORT("Execute Composable Report"),
    V2_EXECUTE_REPORT("Execute Report"),
    V2_GENALLAPP("Generation All Application"),
    V2_GENALLLB("Generation All LogicBlock"),
    V2_GENPDF("Generate PDF", BatchServerType.APPTEST),
    V2_LBGEN("LogicBlock Generation"),
    V2_LB_DEBUGGER("Logic Block Debugger"),
    V2_LOGIC_BLOCK_TEST("Logic Block Test"),
    V2_LOGIC_BLOCK_TEST_PARALLEL("Group Logic Block Test"),
    V2_LOGIC_BLOCK_TEST_SEQUENTIAL_GROUP("Group Logic Block Test"),
    V2_METADATA_INDEX("Metadata Index"),
    V2_MERGE("Customization Merge"),
    V2_MIGRATION("Migration"),
    V2_PSR_APPD_METRIC_EXTRACT("PSR AppDynamics Metric Extraction"),
    V2_PSR_CREATE_STACK_INSTANCE("PSR Create Stack Instance"),
    V2_PSR_DATA_GEN("PSR Data Generation"),
    V2_PSR_DELETE_STACK_INSTANCE("PSR Delete Stack Instance"),
    V2_PSR_PERFORMANCE_METRICS("PSR Performance Metrics"),
    V2_REPORT_TEST("Report Test"),
    V2_TEMPLATE_INSTANTIATION("Instantiate Template"),
    V2_TENANT_MIGRATION("Tenant Migration"),
    V2_TEST_PARALLEL("Parallel Test"),
    V2_TEST_SERIAL("Serial Test"),
    V2_TRAIN_MODEL("Train ML Model");

    /**
     * Keyed by job type; the loader runs on a cache miss, so BatchRuntime and its repository are
     * only touched on the first getDefaultWeight for a type after startup or after a clear. Null
     * weights are not permitted as values.
     */
    private static final Cache<BatchJobType, Integer> jobTypeCache =
            new Cache2kBuilder<BatchJobType, Integer>() {}
                    .name("batchJobTypes")
                    .loader(key -> BatchRuntime.getServices().getRepository().getJobTypeWeight(key))
                    .eternal(true)
                    .permitNullValues(false)
                    .build();

    private final String label;
    private final BatchServerType serverType;

    /**
     * Types declared with only a label run on GEN servers.
     */
    BatchJobType(String label) {
        this(label, BatchServerType.GEN);
    }

    BatchJobType(String label, BatchServerType serverType) {
        this.label = label;
        this.serverType = serverType;
    }

    public int getDefaultWeight() {
        // Auto-unboxes the cached Integer, loading it from the repository on a miss.
        return jobTypeCache.get(this);
    }

    public @NonNull String getLabel() {
        return label;
    }

    public @NonNull BatchServerType getServerType() {
        return serverType;
    }

    public static class BatchJobTypeCacheMethod implements CacheMethod {
        @Override
        public Set<CacheMessageType> getTypes() {
            return Set.of(CacheMessageType.BATCH_JOB_TYPES);
        }

        @Override
        public void execute(CacheMessage cacheMessage) {
            // Drops every cached weight; the message argument is ignored, which lets clearAll pass
            // null.
            jobTypeCache.clear();
            NwServerLogger.info(() -> "BatchJobType cache cleared");
        }

        @Override
        public void clearAll(boolean clearSys) {
            // A non-system clear leaves cached weights in place.
            if (clearSys) {
                execute(null);
            }
        }
    }
}
