package com.dortaria.diffusion.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A channel bytes are written to.
 */
public interface ByteSink {

    /**
     * Write all the remaining bytes of a buffer.
     *
     * @param buffer the bytes from its position to its limit
     * @param timeout the time in milliseconds allowed for the write
     * @return the number of bytes written
     * @throws IOException if writing fails or does not complete in time
     */
    int write(ByteBuffer buffer, long timeout) throws IOException;
}
