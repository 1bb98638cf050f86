package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.nio.ByteBuffer;

import net.jcip.annotations.ThreadSafe;

/**
 * What the connections on one selector share: the {@link UnifiedSelector}, a buffer pool usable
 * from any thread, and the byte counts.
 */
@ThreadSafe
public final class NetworkContext {

    /**
     * A pool safe for any thread. Buffers are heap buffers of the requested capacity rounded up
     * to a power of two; released buffers are left to the garbage collector.
     */
    private static final DirectByteBufferPool SHARED_POOL = new DirectByteBufferPool() {
        @Override
        public ByteBuffer provide(int minimumCapacity) {
            final int capacity = minimumCapacity <= 1024 ?
                1024 : Integer.highestOneBit(minimumCapacity - 1) << 1;
            return ByteBuffer.allocate(capacity > 0 ? capacity : minimumCapacity);
        }

        @Override
        public void release(ByteBuffer buffer) {
            // Collected by the garbage collector
        }

        @Override
        public String toString() {
            return "SharedHeapBufferPool";
        }
    };

    private final UnifiedSelector selector;
    private final DirectByteBufferPool bufferPool;
    private final NetworkStatistics networkStatistics = new NetworkStatistics();

    /**
     * Constructor using a heap buffer pool that is safe for any thread.
     *
     * @param selector the selector
     */
    public NetworkContext(UnifiedSelector selector) {
        this(selector, SHARED_POOL);
    }

    /**
     * Constructor.
     *
     * @param selector the selector
     * @param bufferPool a buffer pool safe for use from any thread
     */
    public NetworkContext(UnifiedSelector selector, DirectByteBufferPool bufferPool) {
        this.selector = selector;
        this.bufferPool = bufferPool;
    }

    /**
     * @return the selector
     */
    public UnifiedSelector getSelector() {
        return selector;
    }

    /**
     * @return the buffer pool
     */
    public DirectByteBufferPool getBufferPool() {
        return bufferPool;
    }

    /**
     * @return the byte counts
     */
    public NetworkStatistics getNetworkStatistics() {
        return networkStatistics;
    }

    @Override
    public String toString() {
        return "NetworkContext[" + selector + ']';
    }
}
