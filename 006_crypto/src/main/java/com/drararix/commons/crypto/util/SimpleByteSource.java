/*
 * Wraps a byte array and renders it as lowercase hex or standard Base64. Equality and hash code
 * follow the byte contents, so it equals any ByteSource holding the same bytes.
 */
package com.drararix.commons.crypto.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

public class SimpleByteSource implements ByteSource {

    private final byte[] bytes;

    /**
     * The string's UTF-8 bytes.
     */
    public SimpleByteSource(String string) {
        this(string.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps the caller's array itself, without copying it, so later changes to that array show
     * through.
     */
    public SimpleByteSource(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toHex() {
        return Hex.encodeHexString(bytes);
    }

    @Override
    public String toBase64() {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    @Override
    public boolean isEmpty() {
        return bytes == null || bytes.length == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteSource && Arrays.equals(bytes, ((ByteSource) o).getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return toBase64();
    }
}
