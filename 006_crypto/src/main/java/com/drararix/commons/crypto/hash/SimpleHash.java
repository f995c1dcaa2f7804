package com.drararix.commons.crypto.hash;

import com.drararix.commons.crypto.util.ByteSource;
import com.drararix.commons.crypto.util.SimpleByteSource;

/**
 * The result of DefaultHash: the digest bytes with the algorithm, public salt (the private salt is
 * never recorded) and iteration count that made them.
 */
public class SimpleHash extends SimpleByteSource implements Hash {

    private final String algorithmName;
    private final ByteSource salt;
    private final int iterations;

    public SimpleHash(String algorithmName, byte[] bytes, ByteSource salt, int iterations) {
        super(bytes);
        this.algorithmName = algorithmName;
        this.salt = salt;
        this.iterations = iterations;
    }

    @Override
    public String getAlgorithmName() {
        return algorithmName;
    }

    @Override
    public ByteSource getSalt() {
        return salt;
    }

    @Override
    public int getIterations() {
        return iterations;
    }
}
