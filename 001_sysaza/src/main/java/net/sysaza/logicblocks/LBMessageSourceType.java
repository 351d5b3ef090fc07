/*
 * Pairs each message source type with a lookup string and converts in both directions. Unlike the
 * other lookup enums here, matching ignores case.
 */
package net.sysaza.logicblocks;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

public enum LBMessageSourceType {

    NEW("New"),
    EXISTING("Existing");

    private final String sourceType;

    private static final Map<String, LBMessageSourceType> ENUM_MAP;

    LBMessageSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    static {
        // Keys are lowercased, so each value is stored as, for example, "existing".
        ENUM_MAP = Arrays.stream(values()).collect(Collectors.toMap(e -> e.getListLookupValue().toLowerCase(), e -> e));
    }

    @NwDataEnumValueFrom
    public String getListLookupValue() {
        return sourceType;
    }

    @NwDataEnumValueOf
    public static LBMessageSourceType getEnum(String string) {
        // The input is lowercased too, so "EXISTING" and "Existing" both give EXISTING. Unknown
        // strings return null, and a null argument throws NullPointerException.
        return ENUM_MAP.get(string.toLowerCase());
    }

}
