/*
 * Implements RemotePublisherMetricsService with empty methods, so publish counts, failures and
 * durations can be reported through the interface while nothing is recorded and removeMeters has
 * nothing to remove.
 */
package com.pridelia.gateway.adapter.diffusion.metrics;

import net.jcip.annotations.Immutable;

/**
 * No operation implementation of {@link RemotePublisherMetricsService}
 *
 */
@Immutable
public final class NoopRemotePublisherMetricsService implements RemotePublisherMetricsService {

    @Override
    public void incrementPublishRequestTotalCounter(String topic) {
    }

    @Override
    public void incrementPublishRequestSuccessTotalCounter(String topic) {
    }

    @Override
    public void incrementPublishRequestFailedTotalCounter(String topic, Throwable ex) {
    }

    @Override
    public void recordPublishRequestDurationTimer(String topic, long durationMillis) {
    }

    @Override
    public void removeMeters() {
    }
}
