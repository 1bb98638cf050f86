package com.dortaria.diffusion.io.serialisation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a value from a stream.
 *
 * @param <T> the value type
 */
@FunctionalInterface
public interface ReadSerialiser<T> {

    /**
     * Read a value.
     *
     * @param in the stream to read from
     * @return the value read
     * @throws IOException if the input ended or is malformed
     */
    T read(InputStream in) throws IOException;
}
