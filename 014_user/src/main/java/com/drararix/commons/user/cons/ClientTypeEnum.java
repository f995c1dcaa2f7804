/*
 * Recognises the two mobile client types by matching Client-Type text case-insensitively; null or
 * any other text gives false.
 */
package com.drararix.commons.user.cons;

/**
 * Values of the Client-Type header.
 */
public enum ClientTypeEnum {
    iphone, android;

    public static boolean isIPhone(String clientType) {
        return iphone.name().equalsIgnoreCase(clientType);
    }

    public static boolean isAndroid(String clientType) {
        return android.name().equalsIgnoreCase(clientType);
    }
}
