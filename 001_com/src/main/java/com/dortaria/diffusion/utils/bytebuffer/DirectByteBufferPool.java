package com.dortaria.diffusion.utils.bytebuffer;

import java.nio.ByteBuffer;

/**
 * A pool of direct byte buffers.
 */
public interface DirectByteBufferPool {

    /**
     * Take a buffer from the pool, allocating one if none fits.
     *
     * @param minimumCapacity the smallest capacity required
     * @return a cleared direct buffer with at least the capacity required
     */
    ByteBuffer provide(int minimumCapacity);

    /**
     * Return a buffer obtained from {@link #provide} to the pool. The caller must not use the
     * buffer afterwards.
     *
     * @param buffer the buffer
     */
    void release(ByteBuffer buffer);
}
