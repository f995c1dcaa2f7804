/*
 * A hash result that also keeps its algorithm, salt and iteration count.
 */
package com.drararix.commons.crypto.hash;

import com.drararix.commons.crypto.util.ByteSource;

public interface Hash extends ByteSource {

    String getAlgorithmName();

    ByteSource getSalt();

    int getIterations();

}
