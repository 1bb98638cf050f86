package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

/**
 * Contract for multiplexer-thread writes: at most one partial buffer is held and completed later,
 * and the channel owns every pooled buffer passed in.
 */
public interface NonBlockingWritableNetworkChannel {
    /**
     * Attempts to asynchronously write the supplied buffer to the network
     * channel. The buffer is written in its entirety even if it takes many
     * attempts to do this.
     *
     * @param buffer the buffer to send
     * @param directPool the direct byte buffer pool
     * @param multiplexerExecutor the multiplexer executor
     * @return the future
     */
    @MultiplexerOnly
    CompletableFuture<Integer> nonBlockingWrite(
        ByteBuffer buffer, DirectByteBufferPool directPool, MultiplexerExecutor multiplexerExecutor);

    /**
     * If the buffer cannot be written in its entirety it is kept with the remainder to allow it to be flushed
     * when writable.
     *
     * @return true if buffer was completely written
     */
    @MultiplexerOnly
    boolean nonBlockingWriteImmediate(ByteBuffer buffer, DirectByteBufferPool directPool) throws IOException;

    /**
     * Attempts to asynchronously flush data from an internal buffer as returned by {@link #bufferForWriting(DirectByteBufferPool, int)} or
     * {@link #nonBlockingWriteImmediate(ByteBuffer, DirectByteBufferPool)}.
     *
     * @param multiplexerExecutor the multiplexer executor
     * @return the future
     */
    @MultiplexerOnly
    CompletableFuture<Integer> flushWhenWriteReady(MultiplexerExecutor multiplexerExecutor);

    /**
     * Attempt to flush the network channel, slightly weaker than #nonBlockingWrite as it will not register for
     * selector notification in the event that the buffer could not be flushed.
     *
     * @param directPool the direct byte buffer pool
     * @return whether the flush was successful or not
     * @throws IOException if the channel is closed
     */
    @MultiplexerOnly
    boolean nonBlockingFlush(DirectByteBufferPool directPool) throws IOException;

    /**
     * Closes the outbound side of the channel without blocking.
     *
     * @param directPool is a buffer pool
     * @param multiplexerExecutor is the executor to use in the multiplexer
     * @return a CompletableFuture that completes when the close has completed
     */
    @MultiplexerOnly
    CompletableFuture<Integer> nonBlockingCloseOutbound(DirectByteBufferPool directPool,
                                                        MultiplexerExecutor multiplexerExecutor);

    /**
    * Obtains a byte buffer that is sized to ensure that writes are done with max
    * efficiency.
    *
    * @param directPool is the buffer pool
    * @param minimumCapacity minimum size of requested buffer
    * @return allocated buffer
    */
    @MultiplexerOnly
    ByteBuffer bufferForWriting(DirectByteBufferPool directPool, int minimumCapacity);

    /**
     * @return {@code true} if this channel provides SSL encryption.
     */
    boolean isSecure();

    /**
     * Close this channel: the socket will be closed and the internal context (including any pending buffers) will be
     * released.
     */
    void close();
}
