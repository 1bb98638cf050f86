package com.pridelia.gateway.adapter.kafka.metrics;

import com.pridelia.gateway.adapter.kafka.model.SkipReason;
import com.pridelia.gateway.adapter.kafka.model.TombstoneAction;

import net.jcip.annotations.Immutable;

import org.apache.kafka.clients.consumer.Consumer;

/**
 * No-op implementation of {@link ConsumerMetricsService}.
 *
 */
@Immutable
public final class ConsumerNoopMetricsService implements ConsumerMetricsService {

    /**
     * Used where metrics are disabled, so callers invoke every method without null checks. Every
     * call does nothing and keeps no state.
     */
    @Override
    public void incrementKafkaRecordReceivedTotalCounter(long count, String topic, String partition) {
        // No-op function intentionally left blank
    }

    @Override
    public void incrementKafkaPollErrorTotalCounter(Exception ex) {
        // No-op function intentionally left blank

    }

    @Override
    public void incrementKafkaTombstoneTotalCounter(TombstoneAction tombstoneAction) {
        // No-op function intentionally left blank
    }

    @Override
    public void incrementKafkaRecordSkippedTotalCounter(SkipReason skipReason) {
        // No-op function intentionally left blank
    }

    /**
     * No binder is created, so nothing needs releasing in close().
     */
    @Override
    public void bindConsumerToMeterRegistry(Consumer<?, ?> kafkaConsumer) {
        // No-op function intentionally left blank

    }

    @Override
    public void close() {
        // No-op function intentionally left blank

    }
}
