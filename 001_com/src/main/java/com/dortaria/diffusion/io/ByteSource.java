package com.dortaria.diffusion.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A channel bytes are read from.
 */
public interface ByteSource {

    /**
     * Read bytes into a buffer.
     *
     * @param buffer receives the bytes from its position
     * @return the number of bytes read, possibly zero, or -1 at end of stream
     * @throws IOException if reading fails, for example because the source was closed
     */
    int read(ByteBuffer buffer) throws IOException;

    /**
     * Close the source. A blocked {@link #read} then fails.
     */
    void close();
}
