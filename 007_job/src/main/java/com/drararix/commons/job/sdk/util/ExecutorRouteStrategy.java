/*
 * Route strategies. match needs the exact, case-sensitive name, so "first" or "NEAREST" return
 * defaultItem.
 */
package com.drararix.commons.job.sdk.util;

/**
 * 路由策略
 */
public enum ExecutorRouteStrategy {

    FIRST, LAST, ROUND, RANDOM, CONSISTENT_HASH, LEAST_FREQUENTLY_USED, LEAST_RECENTLY_USED, FAILOVER, BUSYOVER,
    SHARDING_BROADCAST;

    public static ExecutorRouteStrategy match(String name, ExecutorRouteStrategy defaultItem) {
        for (ExecutorRouteStrategy item : values()) {
            if (item.name().equals(name)) {
                return item;
            }
        }
        return defaultItem;
    }
}
