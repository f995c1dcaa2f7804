/*
 * Resolves the local host address once, at class initialisation, through Hutool's HostInfo and
 * returns it as the text of a Logback conversion word. Every event printed through that word
 * therefore carries the same cached address.
 */
package com.drararix.commons.logger.config;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import cn.hutool.system.HostInfo;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerIpConfig extends ClassicConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerIpConfig.class);

    private static HostInfo hostInfo = new HostInfo();

    private static String IP = null;

    /**
     * 锁
     */
    private static Lock lock = new ReentrantLock();

    static {
        if (IP == null) {
            lock.lock();
            try {
                if (IP == null) {
                    IP = new HostInfo().getAddress();
                }
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public String convert(ILoggingEvent event) {
        // The event is not read, so every call gives the same result.
        return IP;
    }

}
