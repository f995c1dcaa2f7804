/*
 * Pins down DefaultHash's digest layout by rebuilding it with a plain MessageDigest. It then
 * checks request overrides, generated public salts and error cases.
 */
package com.drararix.commons.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drararix.commons.crypto.exception.CypherException;
import com.drararix.commons.crypto.hash.DefaultHash;
import com.drararix.commons.crypto.hash.Hash;
import com.drararix.commons.crypto.hash.HashRequest;
import com.drararix.commons.crypto.util.SimpleByteSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class DefaultHashTest {

    /**
     * Each call makes a fresh instance with private salt "pepper", so no settings leak between
     * tests.
     */
    private DefaultHash hash(String algorithm, int iterations) {
        DefaultHash hash = new DefaultHash();
        hash.setHashAlgorithmName(algorithm);
        hash.setPrivateSalt(new SimpleByteSource("pepper"));
        hash.setHashIterations(iterations);
        return hash;
    }

    /** digest(private salt + salt + source), re-digested per iteration; a request's iterations win. */
    @Test
    void digestOrderAndIterations() throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // One digest of the concatenated UTF-8 bytes equals separate updates of the same bytes,
        // because MessageDigest input is a plain byte stream.
        byte[] once = md.digest("peppersaltsource".getBytes(StandardCharsets.UTF_8));
        // The second digest of the first result matches a configured iteration count of 2.
        byte[] twice = md.digest(once);

        assertArrayEquals(twice, hash("SHA-256", 2).computeHash("source", "salt").getBytes());
        // Request iterations of 1 beat the configured 2, giving the single digest; the result
        // records 1.
        Hash overridden = hash("SHA-256", 2).computHash("source", "salt", 1);
        assertArrayEquals(once, overridden.getBytes());
        assertEquals(1, overridden.getIterations());
        // A different algorithm, private salt and iteration count from the defaults must change
        // the hash of "x".
        assertNotEquals(hash("SHA-256", 2).computHash("x").toHex(), new DefaultHash().computHash("x").toHex());
    }

    /** A generated public salt differs per call, is recorded in the result and reproduces the hash. */
    @Test
    void generatedPublicSalt() {
        DefaultHash hash = hash("SHA-512", 3);
        hash.setGeneratePublicSalt(true);
        Hash first = hash.computHash("source");
        // Two calls generate different salts, so their hex differs.
        assertNotEquals(first.toHex(), hash.computHash("source").toHex());
        // Passing the recorded salt back skips generation and reproduces the first hash.
        Hash again = hash.computeHash(new HashRequest.Builder().setSource("source").setSalt(first.getSalt()).build());
        assertEquals(first.toHex(), again.toHex());
    }

    @Test
    void unknownAlgorithm() {
        assertThrows(CypherException.class, () -> hash("NO-SUCH", 1).computHash("source"));
        // The builder throws for an Integer source before any hashing happens.
        assertThrows(IllegalArgumentException.class, () -> new HashRequest.Builder().setSource(42));
    }
}
