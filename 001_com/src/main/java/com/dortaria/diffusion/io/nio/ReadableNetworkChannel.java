package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.ByteSource;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * The reading side of a network connection.
 */
public interface ReadableNetworkChannel extends ByteSource {

    /**
     * Read as many bytes as are available without blocking.
     *
     * @param buffer the buffer to read into
     * @return the number of bytes read, or -1 at end of stream
     * @throws IOException if reading fails
     */
    @Override
    int read(ByteBuffer buffer) throws IOException;

    /**
     * Ask the selector to report when more input arrives.
     */
    void registerForRead();

    /**
     * Close the inbound side, then the outbound side, then the connection.
     *
     * @param multiplexerExecutor runs the steps that must wait for the socket to be writable
     * @param onComplete called once the connection is closed
     */
    @MultiplexerOnly
    void nonBlockingCloseInbound(MultiplexerExecutor multiplexerExecutor, Runnable onComplete);

    /**
     * @param minimumCapacity the smallest capacity wanted
     * @return a buffer to read into
     */
    ByteBuffer bufferForReading(int minimumCapacity);

    /**
     * @return the smallest buffer reads need, or zero for any
     */
    int minimumReadBufferSize();

    /**
     * @return the address of the peer, or null if not connected
     */
    InetSocketAddress getRemoteAddress();

    /**
     * Close the connection.
     */
    @Override
    void close();
}
