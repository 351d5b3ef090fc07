/*
 * Pairs each message type with a lookup string and converts in both directions through a static
 * map. The NwData annotations mark the converting methods.
 */
package net.sysaza.logicblocks;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

public enum LBMessageTypes {

    NOTIFICATION("Notification"),
    ALERT("Alert"),
    PROGRESS("Progress"),
    SUMMARY("Summary"),
    /**
     * The label is written without a space, so lookups must use "DataTransform".
     */
    DATA_TRANSFORM("DataTransform");

    private final String listLookupValue;

    private static final Map<String, LBMessageTypes> ENUM_MAP;

    LBMessageTypes(String listLookupValue) {
        this.listLookupValue = listLookupValue;
    }

    static {
        ENUM_MAP = Arrays.stream(values()).collect(Collectors.toMap(LBMessageTypes::getListLookupValue, e -> e));
    }

    @NwDataEnumValueFrom
    public String getListLookupValue() {
        return listLookupValue;
    }

    @NwDataEnumValueOf
    public static LBMessageTypes getEnum(String string) {
       // Matching is case-sensitive, unlike LBMessageSourceType. "datatransform" returns null, and
       // any unknown string does the same.
       return ENUM_MAP.get(string);
    }


}
