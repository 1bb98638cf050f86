/*
 * Binds Kafka producers to a Micrometer registry. Each bind builds KafkaClientMetrics tagged with
 * the service name, registers it and keeps it so close can release every one. No counters of its
 * own are created.
 */
package com.pridelia.gateway.adapter.kafka.metrics;

import static com.pridelia.gateway.framework.GatewayMeterRegistry.getServiceNameTag;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.kafka.KafkaClientMetrics;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.apache.kafka.clients.producer.Producer;

/**
 * Implementation of {@link ProducerMetricsService}.
 *
 */
@NotThreadSafe
public final class ProducerMetricsServiceImpl implements ProducerMetricsService {

    private final MeterRegistry meterRegistry;
    private final List<Tag> serviceNameTags;
    /**
     * Unsynchronized list with one entry per bind call, so binds from several threads need outside
     * locking.
     */
    private final List<KafkaClientMetrics> kafkaClientMetrics;

    /**
     * Constructor for {@link ProducerMetricsServiceImpl}.
     *
     * @param serviceName Name of the service
     * @param meterRegistry Micrometer's meter registry
     */
    public ProducerMetricsServiceImpl(String serviceName, MeterRegistry meterRegistry) {
        this.kafkaClientMetrics = new ArrayList<>();
        this.meterRegistry = meterRegistry;
        this.serviceNameTags = getServiceNameTag(serviceName);
    }

    @Override
    public void bindProducerToMeterRegistry(Producer<?, ?> kafkaProducer) {
        var producerMetrics = KafkaClientMetricsBuilder.build(kafkaProducer, serviceNameTags);
        producerMetrics.bindTo(meterRegistry);
        // Binding the same producer twice adds two entries, and close then closes both.
        kafkaClientMetrics.add(producerMetrics);
    }

    @Override
    public void close() {
        kafkaClientMetrics.forEach(KafkaClientMetrics::close);
    }

    /**
     * Number of producers bound since construction, readable within the package.
     */
    int getClientMetricsCount() {
        return kafkaClientMetrics.size();
    }
}
