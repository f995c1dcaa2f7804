package com.drararix.commons.crypto;

/**
 * Base64 decoding (standard or URL-safe alphabet; line breaks and other characters outside the
 * alphabet are skipped), on commons-codec.
 */
public class Base64 {

    public static byte[] decode(String base64) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(base64);
    }
}
