/*
 * The four string overloads only build a HashRequest and hand it to computeHash. match recomputes
 * the hash with its salt and compares the hex. The setters change instance fields that are read on
 * each call, so they shape every later hash and match made by this instance.
 */
package com.drararix.commons.crypto.hash;

import com.drararix.commons.crypto.RandomNumberGenerator;
import com.drararix.commons.crypto.exception.CypherException;
import com.drararix.commons.crypto.util.ByteSource;
import com.drararix.commons.crypto.util.SimpleByteSource;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Hash service on the JDK's MessageDigest: digest(private salt + public salt + source), then the
 * digest of the previous digest until the iteration count is reached. A request's own algorithm,
 * salt or iterations win over the configured ones. With generatePublicSalt on, a request without a
 * salt gets random bytes (16) as its public salt, recorded in the result.
 */
public class DefaultHash implements ConfigurableHash {

    private static final int PUBLIC_SALT_SIZE = 16;

    private String hashAlgorithmName = "SHA-512";
    private int hashIterations = 1;
    private ByteSource privateSalt;
    private boolean generatePublicSalt;
    private RandomNumberGenerator randomNumberGenerator;

    @Override
    public Hash computeHash(HashRequest request) {
        String algorithmName = request.getAlgorithmName() != null ? request.getAlgorithmName() : hashAlgorithmName;
        // Request iterations of 0 or less fall back to the configured count. Math.max then lifts a
        // configured 0 or negative count to 1, so at least one digest is always taken.
        int iterations = Math.max(1, request.getIterations() > 0 ? request.getIterations() : hashIterations);
        ByteSource publicSalt = request.getSalt();
        // Only an absent or empty request salt leads to generation. The generated salt is returned
        // in the result, so a caller can store it and pass it back later.
        if ((publicSalt == null || publicSalt.isEmpty()) && generatePublicSalt) {
            publicSalt = nextSalt();
        }

        MessageDigest digest;
        try {
            // Each call gets its own MessageDigest, so concurrent calls share no digest state.
            digest = MessageDigest.getInstance(algorithmName);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked CypherException.
            throw new CypherException("no such hash algorithm: " + algorithmName);
        }
        // Private salt, then public salt, then source all feed one digest. For example, pepper,
        // salt and source hash as the bytes of "peppersaltsource".
        if (privateSalt != null && !privateSalt.isEmpty()) {
            digest.update(privateSalt.getBytes());
        }
        if (publicSalt != null && !publicSalt.isEmpty()) {
            digest.update(publicSalt.getBytes());
        }
        // digest() resets the MessageDigest, so each later round hashes only the previous output.
        // Iterations of 3 means three digests in all.
        byte[] hashed = digest.digest(request.getSource().getBytes());
        for (int i = 1; i < iterations; i++) {
            hashed = digest.digest(hashed);
        }
        // Records the public salt actually used, whether generated or given, so the same hash can
        // be reproduced.
        return new SimpleHash(algorithmName, hashed, publicSalt, iterations);
    }

    private ByteSource nextSalt() {
        // A configured generator wins; otherwise a new SecureRandom fills 16 bytes.
        if (randomNumberGenerator != null) {
            return randomNumberGenerator.nextBytes(PUBLIC_SALT_SIZE);
        }
        byte[] bytes = new byte[PUBLIC_SALT_SIZE];
        new SecureRandom().nextBytes(bytes);
        return new SimpleByteSource(bytes);
    }

    /**
     * With no salt, this call gets a generated salt only when generatePublicSalt is on. Otherwise
     * only the private salt is mixed in.
     */
    @Override
    public Hash computHash(String source) {
        return computeHash(new HashRequest.Builder().setSource(source).build());
    }

    @Override
    public Hash computeHash(String source, String salt) {
        return computeHash(new HashRequest.Builder().setSource(source).setSalt(salt).build());
    }

    @Override
    public Hash computHash(String source, String salt, int iterations) {
        // A positive iterations value overrides the configured count; 0 or less falls back to it.
        return computeHash(new HashRequest.Builder().setSource(source).setSalt(salt).setIterations(iterations).build());
    }

    /**
     * True when hashed is the hex of the hash of source with this salt and the configured settings.
     */
    @Override
    public boolean match(String source, String salt, String hashed) {
        // A null hashed gives false without hashing. The hex comparison ignores case.
        return hashed != null && computeHash(source, salt).toHex().equalsIgnoreCase(hashed);
    }

    @Override
    public void setPrivateSalt(ByteSource privateSalt) {
        this.privateSalt = privateSalt;
    }

    @Override
    public void setHashIterations(int hashIterations) {
        // Read on every call. A value below 1 still yields one digest.
        this.hashIterations = hashIterations;
    }

    @Override
    public void setHashAlgorithmName(String hashAlgorithmName) {
        this.hashAlgorithmName = hashAlgorithmName;
    }

    @Override
    public void setRandomNumberGenerator(RandomNumberGenerator rng) {
        this.randomNumberGenerator = rng;
    }

    public void setGeneratePublicSalt(boolean generatePublicSalt) {
        this.generatePublicSalt = generatePublicSalt;
    }
}
