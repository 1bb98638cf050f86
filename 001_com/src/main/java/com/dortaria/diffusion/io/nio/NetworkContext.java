package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import net.jcip.annotations.ThreadSafe;

/**
 * What the connections on one selector share: the {@link UnifiedSelector}, a buffer pool usable
 * from any thread, and the byte counts.
 */
@ThreadSafe
public final class NetworkContext {

    private final UnifiedSelector selector;
    private final DirectByteBufferPool bufferPool;
    /**
     * Created here, one per context, so connections of different selectors are counted apart.
     */
    private final NetworkStatistics networkStatistics = new NetworkStatistics();

    /**
     * Constructor.
     *
     * @param selector the selector
     * @param bufferPool a buffer pool safe for use from any thread
     */
    public NetworkContext(UnifiedSelector selector, DirectByteBufferPool bufferPool) {
        // Every connection of the context shares the pool and may use it from any thread, so it
        // must be thread-safe.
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
