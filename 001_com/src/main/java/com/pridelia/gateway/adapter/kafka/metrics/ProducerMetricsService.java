package com.pridelia.gateway.adapter.kafka.metrics;

import org.apache.kafka.clients.producer.Producer;

/**
 * Service layer for publishing Kafka producer metrics.
 *
 */
public interface ProducerMetricsService extends MetricsService {
    /**
     * Bind a Kafka producer to Micrometer's meter registry.
     *
     * @param kafkaProducer The Kafka producer
     */
    void bindProducerToMeterRegistry(Producer<?,?> kafkaProducer);
}
