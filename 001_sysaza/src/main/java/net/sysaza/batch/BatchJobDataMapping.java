/*
 * Holds one data mapping that names a target key, ToKey, and one source: either a batch job id
 * plus a key, or a fixed value. Each field is exposed to the NwData annotations under the key it
 * declares.
 */
package net.sysaza.batch;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class BatchJobDataMapping {

    @NwDataField(key = "FromBatchJobId")
    private String fromBatchJobId;

    @NwDataField(key = "FromKey")
    private String fromKey;

    /**
     * This is the only field typed Object, and it is the only one marked with unknownType.
     */
    @NwDataField(key = "FromValue", unknownType = true)
    private Object fromValue;


    @NwDataField(key = "ToKey")
    private String toKey;


    /**
     * Leaves every field null, and the class has no setters.
     */
    public BatchJobDataMapping(){}


    /**
     * Leaves fromValue null, so this form can be told apart from the fixed-value form.
     */
    public BatchJobDataMapping(final String fromBatchJobId, final String fromKey, final String toKey){
        this.fromBatchJobId= fromBatchJobId;
        this.fromKey = fromKey;
        this.toKey = toKey;
    }


    /**
     * Leaves fromBatchJobId and fromKey null.
     */
    public BatchJobDataMapping(final Object fromValue, final String toKey){
        this.fromValue = fromValue;
        this.toKey = toKey;
    }


    public String getFromBatchJobId() {
        return fromBatchJobId;
    }

    public String getFromKey() {
        return fromKey;
    }

    public Object getFromValue() {
        return fromValue;
    }

    public String getToKey() {
        return toKey;
    }

}
