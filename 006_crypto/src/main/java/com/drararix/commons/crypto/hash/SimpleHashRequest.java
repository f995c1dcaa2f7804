/*
 * An immutable holder for one request's algorithm, source, salt and iteration count, read field by
 * field by the hash service.
 */
package com.drararix.commons.crypto.hash;

import com.drararix.commons.crypto.util.ByteSource;

/**
 * A null algorithm or salt, or iterations of 0 or less, leave the hash service's configured values.
 */
public class SimpleHashRequest implements HashRequest {

    private final String algorithmName;
    private final ByteSource source;
    private final ByteSource salt;
    private final int iterations;

    /**
     * Stores its arguments without checks. DefaultHash calls getBytes on the source, so a null
     * source only fails there.
     */
    public SimpleHashRequest(String algorithmName, ByteSource source, ByteSource salt, int iterations) {
        this.algorithmName = algorithmName;
        this.source = source;
        this.salt = salt;
        this.iterations = iterations;
    }

    @Override
    public ByteSource getSource() {
        return source;
    }

    @Override
    public ByteSource getSalt() {
        return salt;
    }

    @Override
    public int getIterations() {
        return iterations;
    }

    @Override
    public String getAlgorithmName() {
        return algorithmName;
    }
}
