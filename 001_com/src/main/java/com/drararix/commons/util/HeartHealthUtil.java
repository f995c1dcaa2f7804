/*
 * Keeps one process-wide time of the last heartbeat in an AtomicLong, so threads can set and read
 * it without locks; it reads 0 until first updated.
 */
package com.drararix.commons.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * @title: HeartHealthUtil
 */
public class HeartHealthUtil {

    private static AtomicLong lastHeartHealthTime = new AtomicLong(0);

    /**
     * The Long is unboxed here, so a null argument throws NullPointerException.
     */
    public static void updateTime(Long heartHealthTime) {
        lastHeartHealthTime.set(heartHealthTime);
    }

    public static long getLastHeartHealthTime() {
        return lastHeartHealthTime.get();
    }
}
