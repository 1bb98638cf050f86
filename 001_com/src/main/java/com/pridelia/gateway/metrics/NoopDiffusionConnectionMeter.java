/*
 * Implements the Diffusion connection meter with methods that do nothing, so callers can report
 * connection events without anything being recorded.
 */
package com.pridelia.gateway.metrics;

import net.jcip.annotations.Immutable;

/**
 * A do-nothing implementation of {@link DiffusionConnectionMeter}.
 */
@Immutable
public class NoopDiffusionConnectionMeter implements DiffusionConnectionMeter {
    @Override
    public void setDiffusionSessionConnected() {
        // NO-OP
    }

    @Override
    public void setDiffusionSessionDisConnected() {
        // NO-OP
    }

    @Override
    public void incrementDiffusionSessionReconnectionAttempts() {
        // NO-OP
    }

    @Override
    public void incrementDiffusionConnectionAttempts() {
        // NO-OP
    }
}
