/*
 * Pairs each message severity with a lookup string and converts in both directions through a
 * static map. The NwData annotations mark the converting methods.
 */
package net.sysaza.logicblocks;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

public enum LBMessageSeverity {
    WARN ("Warn"),
    INFO ("Info"),
    SUCCESS ("Success"),
    ERROR ("Error");

    private final String listLookupValue;

    private static final Map<String, LBMessageSeverity> ENUM_MAP;

    LBMessageSeverity(String listLookupValue) {
        this.listLookupValue = listLookupValue;
    }

    static {
        // Keys keep their exact case.
        ENUM_MAP = Arrays.stream(values()).collect(Collectors.toMap(LBMessageSeverity::getListLookupValue, e -> e));
    }

    @NwDataEnumValueFrom
    public String getListLookupValue() {
        return listLookupValue;
    }

    @NwDataEnumValueOf
    public static LBMessageSeverity getEnum(String string) {
        // Matching is case-sensitive and an unknown string returns null rather than throwing.
        // "Warn" gives WARN, while "WARN" gives null.
        return ENUM_MAP.get(string);
    }

}
