package com.pridelia.gateway.adapter.amqp.metrics;

import net.jcip.annotations.Immutable;

/**
 * This class will do no work for SourceMetrics.
 */
@Immutable
public final class NoopSourceMetricsService implements SourceMetricsService {

    /**
     * Discards message counts when source metrics are not collected.
     */
    @Override
    public void incrementAmqpReceivedMessageCount() {
        // No Op
    }

    @Override
    public void removeMeters() {
        // No Op
    }
}
