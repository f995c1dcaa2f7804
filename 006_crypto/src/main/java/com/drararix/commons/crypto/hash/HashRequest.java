/*
 * Describes one hash computation: source bytes, salt, iteration count and algorithm name. Callers
 * fill a Builder in any order and call build, which hands the collected values to
 * SimpleHashRequest.
 */
package com.drararix.commons.crypto.hash;

import com.drararix.commons.crypto.util.ByteSource;

public interface HashRequest {
    ByteSource getSource();

    ByteSource getSalt();

    int getIterations();

    String getAlgorithmName();

    class Builder {
        private ByteSource source;
        private ByteSource salt;
        /**
         * Stays 0 unless set. Fields never set reach SimpleHashRequest as null.
         */
        private int iterations = 0;
        private String algorithmName;

        public HashRequest.Builder setSource(ByteSource source) {
            this.source = source;
            return this;
        }

        /**
         * A variable typed as ByteSource picks the overload above at compile time. Any other
         * object is converted through ByteSource.Util.bytes, which may reject unsupported types
         * with IllegalArgumentException.
         */
        public HashRequest.Builder setSource(Object source) throws IllegalArgumentException {
            this.source = ByteSource.Util.bytes(source);
            return this;
        }

        public HashRequest.Builder setSalt(ByteSource salt) {
            this.salt = salt;
            return this;
        }

        public HashRequest.Builder setSalt(Object salt) throws IllegalArgumentException {
            this.salt = ByteSource.Util.bytes(salt);
            return this;
        }

        public HashRequest.Builder setIterations(int iterations) {
            this.iterations = iterations;
            return this;
        }

        public HashRequest.Builder setAlgorithmName(String algorithmName) {
            this.algorithmName = algorithmName;
            return this;
        }

        public HashRequest build() {
            // The argument order differs from the setter order, with the algorithm name first and
            // iterations last.
            return new SimpleHashRequest(algorithmName, source, salt, iterations);
        }
    }
}
