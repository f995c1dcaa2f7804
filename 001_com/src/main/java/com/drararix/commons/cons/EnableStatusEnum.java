/*
 * Two-state enable flag whose string value is the constant name itself, with lookup from a string
 * and checks from either a string or a constant.
 */
package com.drararix.commons.cons;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public enum EnableStatusEnum {
    ENABLE,
    DISABLE
    ;

    /**
     * Filled once by the static block with each constant keyed by its name, so getEnum is a single
     * map lookup.
     */
    private static Map<String, EnableStatusEnum> CACHE_MAP = new HashMap<>();

    static {
        for (EnableStatusEnum statusEnum : EnableStatusEnum.values()) {
            CACHE_MAP.put(statusEnum.getValue(), statusEnum);
        }
    }
    public String getValue() {
        return name();
    }

    /**
     * Returns null for null or unknown input, and matching is case-sensitive: "ENABLE" gives
     * ENABLE but "enable" gives null.
     */
    public static EnableStatusEnum getEnum(final String value) {
        return CACHE_MAP.get(value);
    }

    /**
     * StringUtils.equals is null-safe, so a null or lowercase value yields false rather than
     * throwing.
     */
    public static boolean isEnable(final String value) {
        return StringUtils.equals(value, EnableStatusEnum.ENABLE.getValue());
    }
    public static boolean isDisable(final String value) {
        return StringUtils.equals(value, EnableStatusEnum.DISABLE.getValue());
    }


    public boolean isEnable(){
        return this == ENABLE ? true: false;
    }

    public boolean isDisable(){
        return this == DISABLE ? true: false;
    }
}
