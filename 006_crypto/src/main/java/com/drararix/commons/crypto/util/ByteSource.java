package com.drararix.commons.crypto.util;

import java.nio.charset.StandardCharsets;

/**
 * A sequence of bytes (source, salt or hash), readable as raw bytes, hex or Base64.
 */
public interface ByteSource {

    byte[] getBytes();

    String toHex();

    String toBase64();

    boolean isEmpty();

    class Util {

        /**
         * Wraps byte[], char[] and String (UTF-8) values; a ByteSource is returned as is and null
         * stays null.
         *
         * @throws IllegalArgumentException for any other type
         */
        public static ByteSource bytes(Object source) throws IllegalArgumentException {
            if (source == null || source instanceof ByteSource) {
                return (ByteSource) source;
            }
            if (source instanceof byte[]) {
                return new SimpleByteSource((byte[]) source);
            }
            if (source instanceof char[]) {
                return new SimpleByteSource(new String((char[]) source).getBytes(StandardCharsets.UTF_8));
            }
            if (source instanceof String) {
                return new SimpleByteSource((String) source);
            }
            throw new IllegalArgumentException("cannot convert " + source.getClass().getName() + " to ByteSource");
        }
    }
}
