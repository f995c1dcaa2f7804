/*
 * Turns any object into bytes and back with Kryo. The class name is written before each value, so
 * deserialize needs no type argument. Each thread gets its own configured Kryo, because one Kryo
 * instance must not be shared across threads.
 */
package com.drararix.commons.serializer.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Kryo with class names written, any class accepted; one Kryo per thread.
 */
public class KryoSerialization {

    /**
     * Tracking references keeps shared and cyclic object graphs intact. The instantiator fallback
     * builds classes that have no no-arg constructor.
     */
    private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    });

    public static byte[] serialize(Object obj) {
        // Starts with a 256-byte buffer; -1 lets it grow without a cap.
        Output output = new Output(256, -1);
        KRYO.get().writeClassAndObject(output, obj);
        return output.toBytes();
    }

    public static Object deserialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return KRYO.get().readClassAndObject(new Input(bytes));
    }
}
