/*
 * Tracks Diffusion session connectivity with three Micrometer gauges, each backed by an atomic
 * integer: a 0/1 connected flag and two attempt counters. A successful connection clears both
 * counters, so they show the attempts made since the last connection.
 */
package com.pridelia.gateway.metrics;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Default implementation for {@link DiffusionConnectionMeter}.
 */
@ThreadSafe
public final class DiffusionConnectionMeterImpl implements DiffusionConnectionMeter {

    /**
     * Micrometer gauges reference their value object only weakly, so holding the integer here
     * keeps its gauge reporting.
     */
    private final AtomicInteger diffusionSessionReconnectionAttempts;

    private final AtomicInteger diffusionSessionConnected;

    private final AtomicInteger diffusionConnectionAttempts;

    /**
     * Create a new Diffusion connection meter.
     * @param meterRegistry the registry for reporting metrics
     */
    public DiffusionConnectionMeterImpl(MeterRegistry meterRegistry) {
        // The registry's gauge method returns the same AtomicInteger it registers, so the field
        // and the reported value are one object.
        diffusionSessionConnected = meterRegistry.gauge(DIFFUSION_SESSION_CONNECTED, new AtomicInteger(0));
        diffusionSessionReconnectionAttempts = meterRegistry.gauge(DIFFUSION_SESSION_RECONNECTION_ATTEMPTS,
            new AtomicInteger(0));
        diffusionConnectionAttempts = meterRegistry.gauge(DIFFUSION_CONNECTION_ATTEMPTS, new AtomicInteger(0));
    }

    @Override
    public void setDiffusionSessionConnected() {
        // The attempt counts are cleared only here, not on disconnect. After two failed
        // reconnects, for example, the counter reads 2 until the next successful connection.
        diffusionSessionReconnectionAttempts.set(0);
        diffusionConnectionAttempts.set(0);
        diffusionSessionConnected.set(1);
    }

    @Override
    public void setDiffusionSessionDisConnected() {
        diffusionSessionConnected.set(0);
    }

    @Override
    public void incrementDiffusionSessionReconnectionAttempts() {
        diffusionSessionReconnectionAttempts.incrementAndGet();
    }

    @Override
    public void incrementDiffusionConnectionAttempts() {
        diffusionConnectionAttempts.incrementAndGet();
    }
}
