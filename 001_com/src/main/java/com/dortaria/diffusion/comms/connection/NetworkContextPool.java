package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.io.nio.AbstractUnifiedSelector;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.selector.lockfree.LockFreeSelectorFactory;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.bytebuffer.MultiplexerByteBufferPool;
import org.picocontainer.Startable;

import java.nio.ByteBuffer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The network contexts of the client: a selector thread and a buffer pool, shared by the
 * connections of every session. Started and stopped with the client container.
 */
@ThreadSafe
public final class NetworkContextPool implements Startable {

    /**
     * Passed to the selector's stop call each time the pool stops.
     */
    private static final long SELECTOR_STOP_TIMEOUT = 1000L;

    @GuardedBy("this")
    private AbstractUnifiedSelector<?> selector;

    @GuardedBy("this")
    private NetworkContext context;

    @Override
    public synchronized void start() {
        // Each start makes a new selector and context; next() returns that one context until stop.
        selector = new LockFreeSelectorFactory().createUnifiedSelector("Diffusion client selector");
        selector.start();
        context = new NetworkContext(selector, new SharedBufferPool());
    }

    @Override
    public synchronized void stop() {
        // The null check makes stop do nothing before start or when already stopped.
        if (selector != null) {
            selector.stop(SELECTOR_STOP_TIMEOUT);
            selector = null;
            // Clearing the context makes next() throw until the pool is started again.
            context = null;
        }
    }

    /**
     * @return the next network context to use
     * @throws IllegalStateException if the pool is not started
     */
    public synchronized NetworkContext next() {
        if (context == null) {
            throw new IllegalStateException("Network contexts not started");
        }
        return context;
    }

    /**
     * A buffer pool that may be used from any thread.
     */
    @ThreadSafe
    private static final class SharedBufferPool implements DirectByteBufferPool {
        /**
         * All access goes through this wrapper's lock, so provide and release calls from different
         * threads run one at a time.
         */
        @GuardedBy("this")
        private final MultiplexerByteBufferPool pool = new MultiplexerByteBufferPool();

        @Override
        public synchronized ByteBuffer provide(int minimumCapacity) {
            return pool.provide(minimumCapacity);
        }

        @Override
        public synchronized void release(ByteBuffer buffer) {
            pool.release(buffer);
        }
    }
}
