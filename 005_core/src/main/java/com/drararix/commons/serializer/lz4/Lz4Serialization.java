/*
 * Compresses byte arrays with LZ4 and restores them. serialize puts the original length in front
 * as a 4-byte big-endian int, which deserialize reads back because the fast decompressor needs the
 * exact output size. A null input gives a null result in both directions.
 */
package com.drararix.commons.serializer.lz4;

import java.nio.ByteBuffer;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

/**
 * LZ4 block compression; the original length leads the compressed bytes.
 */
public class Lz4Serialization {

    private final LZ4Compressor compressor = LZ4Factory.fastestInstance().fastCompressor();

    private final LZ4FastDecompressor decompressor = LZ4Factory.fastestInstance().fastDecompressor();

    public byte[] serialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] compressed = compressor.compress(bytes);
        return ByteBuffer.allocate(Integer.BYTES + compressed.length).putInt(bytes.length).put(compressed).array();
    }

    public byte[] deserialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int length = ByteBuffer.wrap(bytes).getInt();
        // Starting at offset Integer.BYTES skips the length header.
        return decompressor.decompress(bytes, Integer.BYTES, length);
    }
}
