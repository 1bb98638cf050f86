package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The thread pools shared by the sessions of a process. Each pool is created on first use; its
 * threads are daemon threads.
 */
@ThreadSafe
public final class CommonThreadPools {

    private static final int INBOUND_QUEUE_SIZE = 16384;

    @GuardedBy("this")
    private ScheduledExecutorService backgroundThreadPool;

    @GuardedBy("this")
    private ExecutionPoolImpl inboundThreadPool;

    /**
     * @return the pool for background and scheduled tasks
     */
    public synchronized ScheduledExecutorService getBackgroundThreadPool() {
        // Creation happens under the lock, so concurrent first callers share one pool.
        if (backgroundThreadPool == null) {
            backgroundThreadPool = new LoggingScheduledThreadPoolExecutor(
                "background",
                Math.max(2, Runtime.getRuntime().availableProcessors()),
                new ThreadFactoryImpl("Diffusion-Background"));
        }
        return backgroundThreadPool;
    }

    /**
     * @return the pool that delivers inbound messages
     */
    public synchronized ExecutionPool getDefaultInboundThreadPool() {
        if (inboundThreadPool == null) {
            inboundThreadPool = new ExecutionPoolImpl(
                "Diffusion-Inbound",
                1,
                INBOUND_QUEUE_SIZE,
                HandleInboundQueueFull.INSTANCE);
            // Started before the lock is released, so no caller ever receives an unstarted pool.
            inboundThreadPool.start();
        }
        return inboundThreadPool;
    }

    /**
     * Stop the pools that have been created.
     */
    public synchronized void stop() {
        if (backgroundThreadPool != null) {
            // shutdownNow interrupts running tasks and drops queued ones. Clearing the field lets
            // a later getter create a fresh pool.
            backgroundThreadPool.shutdownNow();
            backgroundThreadPool = null;
        }
        if (inboundThreadPool != null) {
            inboundThreadPool.stop();
            inboundThreadPool = null;
        }
    }
}
