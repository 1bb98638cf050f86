/*
 * Implements RemoteSubscriberMetricsService with empty methods: update counts and subscription
 * states are discarded, and unlike the registry-backed version, setUnsubscribed never throws for
 * an unknown topic.
 */
package com.pridelia.gateway.adapter.diffusion.metrics;

import net.jcip.annotations.Immutable;

/**
 * No operation implementation of {@link RemoteSubscriberMetricsService}
 *
 */
@Immutable
public final class NoopRemoteSubscriberMetricsService implements RemoteSubscriberMetricsService {

    @Override
    public void incrementRemoteTopicUpdatesTotalCounter(String remoteTopic, String localTopic) {
    }

    @Override
    public void setSubscribed(String topic) {
    }

    @Override
    public void setUnsubscribed(String topic) {
    }

    @Override
    public void removeMeters() {
    }
}
