package com.drararix.commons.util;

import cn.hutool.core.net.NetUtil;

public final class IPAddressUtil {

    /**
     * This host's IPv4 address, a non-loopback one when the host has any.
     */
    public static String getLocalIp() {
        return NetUtil.getLocalhostStr();
    }
}
