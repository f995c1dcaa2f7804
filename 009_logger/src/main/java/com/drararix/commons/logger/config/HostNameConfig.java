/*
 * Resolves the local host name once, when the class is initialised, through Hutool's HostInfo, and
 * hands that cached value to Logback as a property definer and to other code through the static
 * getter.
 */
package com.drararix.commons.logger.config;

import ch.qos.logback.core.PropertyDefinerBase;

import cn.hutool.system.HostInfo;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostNameConfig extends PropertyDefinerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerIpConfig.class);

    private static String HOSTNAME = null;

    /**
     * 锁
     */
    private static Lock lock = new ReentrantLock();

    static {
        if (HOSTNAME == null) {
            lock.lock();
            try {
                if (HOSTNAME == null) {
                    HOSTNAME = new HostInfo().getName();
                }
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public String getPropertyValue() {
        // The value was fixed at class load, so it is the same on every call.
        return HOSTNAME;
    }

    public static String getHostName() {
        return HOSTNAME;
    }
}
