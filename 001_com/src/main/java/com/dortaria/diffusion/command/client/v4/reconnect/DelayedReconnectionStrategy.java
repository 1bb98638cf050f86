package com.dortaria.diffusion.command.client.v4.reconnect;

import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * Starts each reconnection attempt after a short delay, on the background thread pool.
 */
@Immutable
public final class DelayedReconnectionStrategy implements ReconnectionStrategy {

    /**
     * The delay before each attempt, in milliseconds.
     */
    private static final long DELAY = Long.getLong("diffusion.reconnect.delay", 1000L);

    private final CommonThreadPools threadPools;

    /**
     * Constructor.
     *
     * @param threadPools the thread pools
     */
    public DelayedReconnectionStrategy(CommonThreadPools threadPools) {
        this.threadPools = threadPools;
    }

    @Override
    public void performReconnection(ReconnectionAttempt reconnectionAttempt) {
        // Returns at once; the attempt starts on a background thread after DELAY milliseconds.
        // DELAY is read from the system property "diffusion.reconnect.delay" once, when the class
        // loads, with 1000 as the default.
        threadPools.getBackgroundThreadPool().schedule(reconnectionAttempt::start, DELAY, TimeUnit.MILLISECONDS);
    }
}
