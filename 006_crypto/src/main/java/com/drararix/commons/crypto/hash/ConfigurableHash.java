/*
 * Adds setters for private salt, iteration count, algorithm name and random generator to the
 * hashing contract.
 */
package com.drararix.commons.crypto.hash;

import com.drararix.commons.crypto.RandomNumberGenerator;
import com.drararix.commons.crypto.util.ByteSource;

public interface ConfigurableHash extends BashHash {

    void setPrivateSalt(ByteSource privateSalt);

    void setHashIterations(int hashIterations);

    void setHashAlgorithmName(String hashAlgorithmName);

    void setRandomNumberGenerator(RandomNumberGenerator rng);

}
