/*
 * Contract for a source of random bytes, of a default or requested size.
 */
package com.drararix.commons.crypto;

import com.drararix.commons.crypto.util.ByteSource;

public interface RandomNumberGenerator {
    ByteSource nextBytes();

    ByteSource nextBytes(int size);
}
