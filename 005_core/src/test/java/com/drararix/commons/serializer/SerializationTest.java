/*
 * Checks the Kryo-then-LZ4 path from several threads at once. It uses a self-referencing object, a
 * large repetitive string and a null input.
 */
package com.drararix.commons.serializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drararix.commons.serializer.kryo.KryoSerialization;
import com.drararix.commons.serializer.lz4.Lz4Serialization;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

/** Kryo then Lz4, as the cache, big-text and mq parts store values. */
class SerializationTest {

    /** No no-arg constructor, as many cached values have none. */
    static final class Item {
        final String name;
        final LocalDateTime at;
        final List<Item> children = new ArrayList<>();

        Item(String name, LocalDateTime at) {
            this.name = name;
            this.at = at;
        }
    }

    private final Lz4Serialization lz4 = new Lz4Serialization();

    /**
     * Writing runs Kryo, then LZ4. Reading undoes them in reverse: LZ4 first, then Kryo.
     */
    private Object roundTrip(Object value) {
        return KryoSerialization.deserialize(lz4.deserialize(lz4.serialize(KryoSerialization.serialize(value))));
    }

    @Test
    void anyClassRoundTripsAcrossThreads() throws Exception {
        // 200 tasks on 4 threads make each pooled thread reuse its own ThreadLocal Kryo many
        // times.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<CompletableFuture<Boolean>> runs = new ArrayList<>();
            for (int i = 0; i < 200; i++) {
                String name = "item-" + i;
                runs.add(CompletableFuture.supplyAsync(() -> {
                    Item parent = new Item(name, LocalDateTime.of(2024, 1, 2, 3, 4));
                    // The item is its own child. back.children.get(0) == back only holds if the
                    // round trip keeps object identity.
                    parent.children.add(parent);
                    Item back = (Item) roundTrip(parent);
                    return back.name.equals(name) && back.at.equals(parent.at) && back.children.get(0) == back;
                }, pool));
            }
            for (CompletableFuture<Boolean> run : runs) {
                assertTrue(run.get());
            }
        } finally {
            pool.shutdown();
        }
        char[] big = new char[100_000];
        Arrays.fill(big, 'x');
        byte[] text = new String(big).getBytes();
        // 100000 identical 'x' bytes must compress to fewer than 10000 bytes, the length header
        // included.
        assertTrue(lz4.serialize(text).length < text.length / 10);
        assertEquals(new String(big), roundTrip(new String(big)));
        // A null goes through both deserialize steps and comes out null.
        assertNull(KryoSerialization.deserialize(lz4.deserialize(null)));
    }
}
