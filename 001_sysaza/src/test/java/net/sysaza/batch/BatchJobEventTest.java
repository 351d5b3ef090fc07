/*
 * Checks one static mapping in a single test: BatchJobEvent.getEventsForStatus is called for six
 * statuses and each returned set is compared by Set equality, so only the members matter, not
 * their order or the concrete set class.
 */
package net.sysaza.batch;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Guards the status-to-event map the scheduler's business events rest on: each terminal status
 * raises its own event plus ON_TERMINAL_STATUS, and a non-terminal status raises none (an empty set).
 */
class BatchJobEventTest {

    @Test
    void terminalStatusesMapToTheirOwnEventPlusTerminalAndOthersToNone() {
        // assertAll runs every lambda and reports all mismatches together, so one wrong terminal
        // status does not hide another. PROCESSING is the only non-terminal status checked, and it
        // must give an empty set, not null.
        assertAll(
                () -> assertEquals(Set.of(BatchJobEvent.ON_SUCCESS, BatchJobEvent.ON_TERMINAL_STATUS),
                        BatchJobEvent.getEventsForStatus(BatchJobStatus.SUCCESS)),
                () -> assertEquals(Set.of(BatchJobEvent.ON_COMPLETED, BatchJobEvent.ON_TERMINAL_STATUS),
                        BatchJobEvent.getEventsForStatus(BatchJobStatus.COMPLETED)),
                () -> assertEquals(Set.of(BatchJobEvent.ON_WARNING, BatchJobEvent.ON_TERMINAL_STATUS),
                        BatchJobEvent.getEventsForStatus(BatchJobStatus.WARNING)),
                () -> assertEquals(Set.of(BatchJobEvent.ON_FAILURE, BatchJobEvent.ON_TERMINAL_STATUS),
                        BatchJobEvent.getEventsForStatus(BatchJobStatus.FAILED)),
                () -> assertEquals(Set.of(BatchJobEvent.ON_STOPPED, BatchJobEvent.ON_TERMINAL_STATUS),
                        BatchJobEvent.getEventsForStatus(BatchJobStatus.STOPPED)),
                () -> assertEquals(Set.of(), BatchJobEvent.getEventsForStatus(BatchJobStatus.PROCESSING)));
    }

}
