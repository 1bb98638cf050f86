package com.dortaria.diffusion.io.serialisation;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a value to a stream.
 *
 * @param <T> the value type
 */
@FunctionalInterface
public interface WriteSerialiser<T> {

    /**
     * Write a value.
     *
     * @param out the stream to write to
     * @param value the value to write
     * @throws IOException if writing fails
     */
    void write(OutputStream out, T value) throws IOException;
}
