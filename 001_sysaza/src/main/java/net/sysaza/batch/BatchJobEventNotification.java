/*
 * Pairs a batch job event with a business event name. Both values are exposed to the NwData
 * annotations under the keys BatchJobEvent and BatchJobBusinessEvent.
 */
package net.sysaza.batch;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class BatchJobEventNotification {


    @NwDataField(key = "BatchJobEvent")
    private BatchJobEvent batchJobEvent;


    @NwDataField(key = "BatchJobBusinessEvent")
    private String businessEventName;


    /**
     * Leaves both fields null.
     */
    public BatchJobEventNotification() { }


    public BatchJobEventNotification(@Nullable BatchJobEvent batchJobEvent, String businessEventName){
        // A null event falls back to ON_TERMINAL_STATUS, so this constructor never stores null.
        // The no-arg constructor and setBatchJobEvent can still leave the field null.
        this.batchJobEvent = batchJobEvent != null ? batchJobEvent : BatchJobEvent.ON_TERMINAL_STATUS;
        this.businessEventName = businessEventName;
    }


    public BatchJobEvent getBatchJobEvent() {
        return batchJobEvent;
    }


    public String getBusinessEventName() {
        return businessEventName;
    }


    public void setBatchJobEvent(BatchJobEvent batchJobEvent) {
        this.batchJobEvent = batchJobEvent;
    }

}
