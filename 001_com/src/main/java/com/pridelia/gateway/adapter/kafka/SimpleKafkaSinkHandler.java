/*
 * Publishes through one KafkaProducer per handler instance. start() builds it from the sink
 * configuration using the supplied factory, then binds it to the meter registry. getKafkaProducer
 * hands back that same producer whatever data type is asked for, so start() must run before any
 * publishing path calls it, or it yields null. stop() closes the metrics service first and then
 * the producer, and can be called even if start() never ran.
 */
package com.pridelia.gateway.adapter.kafka;

import com.pridelia.gateway.adapter.kafka.metrics.ProducerMetricsService;
import com.pridelia.gateway.adapter.kafka.model.SinkServiceConfiguration;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.StateHandler;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;

import org.apache.kafka.clients.producer.KafkaProducer;

/**
 * Simple sink handler that keeps it simple by only having a single {@link KafkaProducer} for a service instance.
 * @param <T> The diffusion data type
 */
@NotThreadSafe
public final class SimpleKafkaSinkHandler<T> extends KafkaSinkHandler<T> {

    private final KafkaProducerSupplier kafkaProducerSupplier;
    private final Class<T> valueType;
    /**
     * Null until start(); each start() call replaces it with a new producer from the supplier.
     */
    private KafkaProducer<String, Object> kafkaProducer;

    public SimpleKafkaSinkHandler(final SinkServiceConfiguration sinkServiceConfiguration,
                                  final StateHandler stateHandler,
                                  final KafkaProducerSupplier kafkaProducerSupplier,
                                  final ServiceDefinition serviceDefinition,
                                  final ProducerMetricsService metricsService,
                                  final Class<T> valueType) {
        super(sinkServiceConfiguration, stateHandler, serviceDefinition, metricsService);
        this.kafkaProducerSupplier = kafkaProducerSupplier;
        this.valueType = valueType;
    }

    @Override
    public CompletableFuture<?> start() {
        // create the producer and register its metrics
        this.kafkaProducer = kafkaProducerSupplier.get(getSinkServiceConfiguration());
        bindProducerToMeterRegistry(this.kafkaProducer);
        // The producer is created on the calling thread before this returns, so the returned
        // future is already complete.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    protected KafkaProducer<String, Object> getKafkaProducer(final Class<?> dataType) {
        return this.kafkaProducer;
    }

    @Override
    public Class<T> valueType() {
        return this.valueType;
    }

    @Override
    public CompletableFuture<?> stop() {
        // close metrics service
        closeMetricsService();
        // close the connection producer
        if (this.kafkaProducer != null) {
            this.kafkaProducer.close();
        }
        return CompletableFuture.completedFuture(null);
    }
}
