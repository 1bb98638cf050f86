/*
 * Reconnection strategy that delays each reconnection attempt by a fixed interval and records it
 * in the connection meter.
 */
package com.pridelia.gateway.client;

import com.pridelia.gateway.metrics.DiffusionConnectionMeter;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class ReconnectionStrategyImpl implements ReconnectionStrategy {

    private final long diffusionReconnectIntervalMs;
    private final ScheduledExecutorService scheduledExecutorService;
    private final DiffusionConnectionMeter diffusionConnectionMeter;

    public ReconnectionStrategyImpl(
            final long diffusionReconnectIntervalMs,
            final ScheduledExecutorService scheduledExecutorService,
            final DiffusionConnectionMeter diffusionConnectionMeter) {
        this.diffusionReconnectIntervalMs = diffusionReconnectIntervalMs;
        this.scheduledExecutorService = scheduledExecutorService;
        this.diffusionConnectionMeter = diffusionConnectionMeter;
    }

    /**
     * Returns at once; after diffusionReconnectIntervalMs a scheduler thread counts the attempt
     * and then starts it, so the meter counts attempts that were started, not ones merely
     * requested. The lock covers only the scheduling.
     */
    @Override
    public synchronized void performReconnection(ReconnectionAttempt reconnectionAttempt) {
        scheduledExecutorService.schedule(() -> {
            diffusionConnectionMeter.incrementDiffusionSessionReconnectionAttempts();
            reconnectionAttempt.start();
        }, diffusionReconnectIntervalMs, TimeUnit.MILLISECONDS);
    }
}
