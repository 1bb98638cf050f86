package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.ByteSink;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The writing side of a network connection: blocking writes for handshakes and non-blocking
 * writes driven by the multiplexer.
 */
public interface WritableNetworkChannel extends NonBlockingWritableNetworkChannel, ByteSink {

    /**
     * Write the whole buffer, blocking.
     *
     * @param buffer the bytes to write
     * @param writeTimeout the longest time without progress, in milliseconds
     * @return the number of bytes written
     * @throws IOException if the write fails or times out
     */
    @Override
    int write(ByteBuffer buffer, long writeTimeout) throws IOException;
}
