package com.pridelia.gateway.adapter.kafka.metrics;

import com.pridelia.gateway.adapter.kafka.model.SkipReason;
import com.pridelia.gateway.adapter.kafka.model.TombstoneAction;

import org.apache.kafka.clients.consumer.Consumer;

/**
 * Service layer for publishing Kafka consumer metrics.
 *
 */
public interface ConsumerMetricsService extends MetricsService {

    /**
     * Increments the Kafka message received counter.
     *
     * @param count counter count
     * @param topic Kafka topic
     * @param partition Kafka partition
     */
    void incrementKafkaRecordReceivedTotalCounter(long count, String topic, String partition);

    /**
     * Increments the Kafka poll error counter.
     *
     * @param ex the error exception
     */
    void incrementKafkaPollErrorTotalCounter(Exception ex);

    /**
     * Increments the Kafka tombstone counter.
     *
     * @param tombstoneAction the action applied to a tombstone message
     */
    void incrementKafkaTombstoneTotalCounter(TombstoneAction tombstoneAction);

    /**
     * Increments the Kafka skipped counter.
     *
     * @param skipReason the reason for the record being skipped
     */
    void incrementKafkaRecordSkippedTotalCounter(SkipReason skipReason);

    /**
     * Bind a Kafka consumer to Micrometer's meter registry.
     *
     * @param kafkaConsumer The Kafka consumer
     */
    void bindConsumerToMeterRegistry(Consumer<?, ?> kafkaConsumer);
}
