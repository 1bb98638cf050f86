/*
 * Implements RemoteServerMetricsService with empty methods, so connection state and reconnection
 * or recreation attempts can be reported through the interface while nothing is recorded.
 */
package com.pridelia.gateway.adapter.diffusion.metrics;

import net.jcip.annotations.Immutable;

/**
 * No operation implementation of {@link RemoteServerMetricsService}
 *
 */
@Immutable
public final class NoopRemoteServerMetricsService implements RemoteServerMetricsService {

    @Override
    public void setDiffusionSessionConnected() {
    }

    @Override
    public void setDiffusionSessionDisConnected() {
    }

    @Override
    public void incrementDiffusionSessionReconnectionAttempts() {
    }

    @Override
    public void incrementDiffusionSessionRecreationAttempts() {
    }

    @Override
    public void removeMeters() {
    }
}
