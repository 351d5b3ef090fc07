/*
 * Names events that fire when a batch job reaches certain statuses, with one set of statuses per
 * constant. A reverse index built when the class loads maps each status to every event that lists
 * it. Because one status can appear under several events, a single status can yield more than one
 * event.
 */
package net.sysaza.batch;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum BatchJobEvent {

    ON_SUCCESS(Set.of(BatchJobStatus.SUCCESS)),
    ON_COMPLETED(Set.of(BatchJobStatus.COMPLETED)),
    ON_WARNING(Set.of(BatchJobStatus.WARNING)),
    ON_FAILURE(Set.of(BatchJobStatus.FAILED)),
    ON_STOPPED(Set.of(BatchJobStatus.STOPPED)),
    /**
     * The terminal set is SUCCESS, COMPLETED, WARNING, FAILED and STOPPED. Each of these five
     * statuses is therefore listed twice: once by its own single-status event and once here.
     */
    ON_TERMINAL_STATUS(BatchJobStatus.getTerminalJobStatuses());


    private final Set<BatchJobStatus> statuses;


    /**
     * Built after all constants exist, from their status sets. Statuses that no event lists, such
     * as PENDING, get no entry.
     */
    @NonNull
    private static final Map<BatchJobStatus, Set<BatchJobEvent>> STATUS_MAP = getStatusMap();


    /**
     * A status that no event lists yields an empty set. For example, SUCCESS yields ON_SUCCESS
     * and ON_TERMINAL_STATUS.
     */
    public static @NonNull Set<BatchJobEvent> getEventsForStatus(@NonNull BatchJobStatus status){
        return STATUS_MAP.getOrDefault(status, Set.of());
    }


    BatchJobEvent(final Set<BatchJobStatus> statuses){
        this.statuses = statuses;
    }


    /**
     * Walks the constants in declaration order. putIfAbsent creates an empty EnumSet the first
     * time a status is seen, so an event listed under an existing status is added to that same
     * set.
     */
    private static EnumMap<BatchJobStatus, Set<BatchJobEvent>> getStatusMap(){
        final EnumMap<BatchJobStatus, Set<BatchJobEvent>> statusMap = new EnumMap<>(BatchJobStatus.class);
        for(BatchJobEvent event : BatchJobEvent.values()){
            for(BatchJobStatus status : event.getStatuses()){
                statusMap.putIfAbsent(status, EnumSet.noneOf(BatchJobEvent.class));
                statusMap.get(status).add(event);
            }
        }
        return statusMap;
    }


    public @NonNull Set<BatchJobStatus> getStatuses() {
        return statuses;
    }


    @Override
    public @NonNull String toString(){
        // Returns the constant name, unlike BatchJobStatus, whose toString returns its label.
        return name();
    }

}
