/*
 * Hashing contract that takes a request or a source with optional salt and iterations, and checks
 * a source against a stored hash.
 */
package com.drararix.commons.crypto.hash;

public interface BashHash {

    Hash computeHash(HashRequest request);

    Hash computHash(String source);

    Hash computeHash(String source, String salt);

    Hash computHash(String source, String salt, int iterations);

    boolean match(String source, String salt, String hashed);

}
