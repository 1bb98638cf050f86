package com.pridelia.gateway.adapter.kafka.metrics;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.kafka.KafkaClientMetrics;

import net.jcip.annotations.Immutable;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.Producer;

/**
 * Metrics builder for Kafka clients.
 *
 */
@Immutable
public final class KafkaClientMetricsBuilder {

    /**
     * Only static factories are offered, so the class is never instantiated.
     */
    private KafkaClientMetricsBuilder() {
        // Hidden constructor for a utility class
    }

    /**
     * Build a {@link KafkaClientMetrics} instance for a producer.
     *
     * @param kafkaProducer Kafka producer client
     * @param tags Tags for metrics
     * @return KafkaClientMetrics instance
     */
    public static KafkaClientMetrics build(Producer<?,?> kafkaProducer, Iterable<Tag> tags) {
        // The returned binder is not yet bound. The caller must call bindTo and later close it to
        // free its resources.
        return new KafkaClientMetrics(kafkaProducer, tags);
    }

    /**
     * Build a {@link KafkaClientMetrics} instance for a consumer.
     *
     * @param kafkaConsumer Kafka consumer client
     * @param tags Tags for metrics
     * @return KafkaClientMetrics instance
     */
    public static KafkaClientMetrics build(Consumer<?,?> kafkaConsumer, Iterable<Tag> tags) {
        // This overload selects the consumer form of KafkaClientMetrics. The returned binder must
        // be bound and closed by the caller.
        return new KafkaClientMetrics(kafkaConsumer, tags);
    }
}
