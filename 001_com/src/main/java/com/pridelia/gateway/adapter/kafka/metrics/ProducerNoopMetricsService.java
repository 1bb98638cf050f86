package com.pridelia.gateway.adapter.kafka.metrics;

import net.jcip.annotations.Immutable;

import org.apache.kafka.clients.producer.Producer;

/**
 * No-op implementation of {@link ProducerMetricsService}.
 *
 */
@Immutable
public final class ProducerNoopMetricsService implements ProducerMetricsService {

    @Override
    public void close() {
        // No-op function intentionally left blank
    }

    /**
     * Lets callers bind producers unconditionally when metrics are disabled. Nothing is
     * registered, so close() has nothing to release.
     */
    @Override
    public void bindProducerToMeterRegistry(Producer<?, ?> kafkaProducer) {
        // No-op function intentionally left blank
    }
}
