package com.drararix.commons.mq.utils;

/**
 * The address of this host, looked up once.
 */
public class HostInfo {

    private static final HostInfo SINGLETON = new HostInfo();

    private final String address = new cn.hutool.system.HostInfo().getAddress();

    public static HostInfo getSingleton() {
        return SINGLETON;
    }

    public String getAddress() {
        return address;
    }
}
