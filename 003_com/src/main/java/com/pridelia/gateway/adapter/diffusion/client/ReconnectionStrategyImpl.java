package com.pridelia.gateway.adapter.diffusion.client;

import com.pridelia.gateway.adapter.diffusion.metrics.RemoteServerMetricsService;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * An instance of this class is used as a configuration for Diffusion
 * reconnection to the remote server e.g., interval
 * to decide when to re-attempt the reconnection in case of a connection loss.
 */
@ThreadSafe
public class ReconnectionStrategyImpl implements ReconnectionStrategy {

    /**
     * Delay in milliseconds before each reconnection attempt; zero or a negative value schedules
     * the attempt to run without waiting.
     */
    private final long diffusionReconnectIntervalMs;
    private final ScheduledExecutorService scheduledExecutorService;
    private final RemoteServerMetricsService remoteServerMetricsService;

    /**
     * Constructor.
     *
     * @param diffusionReconnectIntervalMs - the Diffusion reconnection interval in milliseconds
     * @param scheduledExecutorService - the thread pool for scheduling a reconnect task
     * @param remoteServerMetricsService - instance to keep track of remote server metrics
     */
    public ReconnectionStrategyImpl(long diffusionReconnectIntervalMs,
                                    ScheduledExecutorService scheduledExecutorService,
                                    RemoteServerMetricsService remoteServerMetricsService) {
        this.diffusionReconnectIntervalMs = diffusionReconnectIntervalMs;
        this.scheduledExecutorService = scheduledExecutorService;
        this.remoteServerMetricsService = remoteServerMetricsService;
    }

    @Override
    public synchronized void performReconnection(ReconnectionAttempt reconnectionAttempt) {
        // The delay applies to every attempt, so retries happen at a fixed interval with no
        // backoff; the attempt counter is bumped when the task runs, not when it is scheduled.
        scheduledExecutorService.schedule(
            () -> {
                remoteServerMetricsService.incrementDiffusionSessionReconnectionAttempts();
                // Starting the attempt on the executor thread keeps the calling thread free during
                // the wait.
                reconnectionAttempt.start();
        }, diffusionReconnectIntervalMs, TimeUnit.MILLISECONDS);
    }
}
