/*
 * Builds one BatchJobWaitConfiguration through its chained calls and reads the map of job id to
 * accepted statuses. The calls run in a set order so that each later call for an id can be seen
 * replacing the earlier ones: a is set twice, b is overwritten by waitForJobStatusMap, c is left
 * alone, and d and e come from waitForJobsToEnd.
 */
package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Guards which statuses a wait is satisfied by: a later status for a job id replaces the earlier
 * ones, the given collection is copied, and waiting for jobs to end means the five terminal
 * statuses.
 */
class BatchJobWaitConfigurationTest {

    @Test
    void laterStatusesReplaceEarlierOnesAndEndMeansTheFiveTerminalStatuses() {
        // A mutable list, so adding to it after the map is read shows whether the configuration
        // kept a copy or the caller's list.
        List<BatchJobStatus> given = new ArrayList<>(List.of(BatchJobStatus.FAILED, BatchJobStatus.STOPPED));
        Map<String, Set<BatchJobStatus>> map = new BatchJobWaitConfiguration(Duration.ofMinutes(1))
                .waitForJobStatus("a", BatchJobStatus.PENDING)
                .waitForJobStatus("a", BatchJobStatus.SUCCESS)
                .waitForJobStatus("b", given)
                .waitForJobStatusMap(Map.of("b", BatchJobStatus.HOLD))
                .waitForJobStatus("c", given)
                .waitForJobsToEnd(List.of("d", "e"))
                .getJobStatusMap();
        // Added after getJobStatusMap returned; c must still hold only FAILED and STOPPED. Only c
        // can show this, because b's entry was already replaced by HOLD.
        given.add(BatchJobStatus.PROCESSING);

        Set<BatchJobStatus> terminal = Set.of(BatchJobStatus.SUCCESS, BatchJobStatus.COMPLETED, BatchJobStatus.WARNING,
                BatchJobStatus.FAILED, BatchJobStatus.STOPPED);
        // The last check shows that waitForJobToEnd for one id also replaces an earlier PENDING
        // entry instead of merging with it.
        assertAll(
                () -> assertEquals(Set.of(BatchJobStatus.SUCCESS), map.get("a")),
                () -> assertEquals(Set.of(BatchJobStatus.HOLD), map.get("b")),
                () -> assertEquals(Set.of(BatchJobStatus.FAILED, BatchJobStatus.STOPPED), map.get("c")),
                () -> assertEquals(terminal, map.get("d")),
                () -> assertEquals(terminal, map.get("e")),
                () -> assertEquals(terminal, new BatchJobWaitConfiguration(Duration.ofMinutes(1))
                        .waitForJobStatus("f", BatchJobStatus.PENDING).waitForJobToEnd("f").getJobStatusMap().get("f")));
    }

}
