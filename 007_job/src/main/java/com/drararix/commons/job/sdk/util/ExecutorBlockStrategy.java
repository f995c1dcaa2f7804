/*
 * Block strategies looked up by name. match compares exact, case-sensitive names and falls back to
 * the given default.
 */
package com.drararix.commons.job.sdk.util;

/**
 * 阻塞处理策略
 */
public enum ExecutorBlockStrategy {

    SERIAL_EXECUTION, DISCARD_LATER, COVER_EARLY;

    public static ExecutorBlockStrategy match(String name, ExecutorBlockStrategy defaultItem) {
        for (ExecutorBlockStrategy item : values()) {
            // A null name matches nothing, since name() is never null.
            if (item.name().equals(name)) {
                return item;
            }
        }
        return defaultItem;
    }
}
