/*
 * Publishes Kafka consumer metrics through a Micrometer registry: four counters (received records,
 * poll errors, tombstones, skipped records) and Kafka client metrics for each bound consumer. The
 * constructor registers each counter once with "None" tag values. Each increment method takes only
 * that counter's name and asks the registry for the counter with the real tag values, which
 * Micrometer creates on first use and returns on later calls. Each bound consumer's
 * KafkaClientMetrics is kept in a list so close can release them all.
 */
package com.pridelia.gateway.adapter.kafka.metrics;

import static com.pridelia.gateway.framework.GatewayMeterRegistry.appendTags;
import static com.pridelia.gateway.framework.GatewayMeterRegistry.createTagsWithException;
import static com.pridelia.gateway.framework.GatewayMeterRegistry.getServiceNameTag;

import com.pridelia.gateway.adapter.kafka.model.SkipReason;
import com.pridelia.gateway.adapter.kafka.model.TombstoneAction;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.kafka.KafkaClientMetrics;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.apache.kafka.clients.consumer.Consumer;

/**
 * Implementation of {@link ConsumerMetricsService}.
 *
 */
@NotThreadSafe
public final class ConsumerMetricsServiceImpl implements ConsumerMetricsService {

    /**
     * Every metric name below starts with this, for example "adapter.kafka.poll.error.total".
     */
    private static final String PREFIX = "adapter.";

    /**
     * Metric name for the number of Kafka records received.
     */
    public static final String KAFKA_RECORD_RECEIVED_TOTAL_NAME = PREFIX + "kafka.record.received.total";

    /**
     * Metric name for the number of polling errors.
     */
    public static final String KAFKA_POLL_ERROR_TOTAL_NAME = PREFIX + "kafka.poll.error.total";

    /**
     * Metric name for the number of tombstone messages received.
     */
    public static final String KAFKA_TOMBSTONE_TOTAL_NAME = PREFIX + "kafka.tombstone.total";

    /**
     * Metric name for the number of records skipped.
     */
    public static final String KAFKA_RECORD_SKIPPED_TOTAL_NAME = PREFIX + "kafka.record.skipped.total";

    /**
     * Tombstone action tag key.
     */
    public static final String TAG_KEY_TOMBSTONE_ACTION = "tombstone.action";

    /**
     * Skip reason tag key.
     */
    public static final String TAG_KEY_SKIP_REASON = "skip.reason";

    static final String TAG_KEY_TOPIC = "topic";
    static final String TAG_KEY_PARTITION = "partition";

    /**
     * Registered with "None" tag values; the increment methods read only the name from this and
     * the three counters that follow.
     */
    private final Counter kafkaRecordReceivedTotalCounter;
    private final Counter kafkaPollErrorTotalCounter;
    private final Counter kafkaTombstoneTotalCounter;
    private final Counter kafkaRecordSkippedTotalCounter;
    private final MeterRegistry meterRegistry;
    /**
     * Built once from the service name; every counter and every bound client metrics starts from
     * these tags.
     */
    private final List<Tag> serviceNameTags;
    /**
     * Unsynchronized list with one entry per bind call, all closed together in close; binds from
     * several threads need outside locking.
     */
    private final List<KafkaClientMetrics> kafkaClientMetrics;

    /**
     * Constructor for {@link ConsumerMetricsServiceImpl}.
     *
     * @param serviceName Name of the service
     * @param meterRegistry Micrometer's meter registry
     */
    public ConsumerMetricsServiceImpl(String serviceName, MeterRegistry meterRegistry) {
        this.kafkaClientMetrics = new ArrayList<>();
        this.meterRegistry = meterRegistry;
        this.serviceNameTags = getServiceNameTag(serviceName);

        // These placeholder tag keys match the keys the increment method uses, so the name keeps
        // one set of keys; "None" marks no topic or partition.
        var topicTags = appendTags(serviceNameTags, TAG_KEY_TOPIC, "None");
        var topicPartitionTags = appendTags(topicTags, TAG_KEY_PARTITION, "None");
        kafkaRecordReceivedTotalCounter = meterRegistry.counter(KAFKA_RECORD_RECEIVED_TOTAL_NAME, topicPartitionTags);

        var exceptionTags = appendTags(serviceNameTags, "exception", "None");
        kafkaPollErrorTotalCounter = meterRegistry.counter(KAFKA_POLL_ERROR_TOTAL_NAME, exceptionTags);

        kafkaTombstoneTotalCounter = meterRegistry.counter(KAFKA_TOMBSTONE_TOTAL_NAME,
            appendTags(serviceNameTags, TAG_KEY_TOMBSTONE_ACTION, "None"));

        kafkaRecordSkippedTotalCounter = meterRegistry.counter(KAFKA_RECORD_SKIPPED_TOTAL_NAME,
            appendTags(serviceNameTags, TAG_KEY_SKIP_REASON, "None"));
    }

    @Override
    public void incrementKafkaRecordReceivedTotalCounter(long count, String topic, String partition) {
        // Looks up or creates the counter for this exact tag set; with topic "orders", partition
        // "3" and count 5, the series tagged topic=orders, partition=3 grows by 5 and the "None"
        // series is unchanged.
        meterRegistry.counter(kafkaRecordReceivedTotalCounter.getId().getName(),
            appendTags(appendTags(serviceNameTags, TAG_KEY_TOPIC, topic), TAG_KEY_PARTITION, partition))
                .increment(count);
    }

    @Override
    public void incrementKafkaPollErrorTotalCounter(Exception ex) {
        // The tags come from the shared registry helper, so each distinct tag set it returns for
        // an exception gets its own series.
        var taggedCounter = meterRegistry.counter(kafkaPollErrorTotalCounter.getId().getName(),
            createTagsWithException(serviceNameTags, ex));
        taggedCounter.increment();
    }

    @Override
    public void incrementKafkaTombstoneTotalCounter(TombstoneAction tombstoneAction) {
        // The enum constant's name becomes the tag value; a null action throws
        // NullPointerException here, before any counter changes.
        meterRegistry.counter(kafkaTombstoneTotalCounter.getId().getName(),
            appendTags(serviceNameTags, TAG_KEY_TOMBSTONE_ACTION, tombstoneAction.name())).increment();
    }

    @Override
    public void incrementKafkaRecordSkippedTotalCounter(SkipReason skipReason) {
        meterRegistry.counter(kafkaRecordSkippedTotalCounter.getId().getName(),
            appendTags(serviceNameTags, TAG_KEY_SKIP_REASON, skipReason.name())).increment();
    }

    @Override
    public void bindConsumerToMeterRegistry(Consumer<?, ?> kafkaConsumer) {
        // The client metrics carry only the service name tag, not topic or partition.
        var consumerMetrics = KafkaClientMetricsBuilder.build(kafkaConsumer, serviceNameTags);
        consumerMetrics.bindTo(meterRegistry);
        // Kept so close can release it; binding the same consumer twice adds two entries.
        kafkaClientMetrics.add(consumerMetrics);
    }

    @Override
    public void close() {
        // Closes the client metrics in bind order; the four counters are not removed from the
        // registry here.
        kafkaClientMetrics.forEach(KafkaClientMetrics::close);
    }

    /**
     * Number of consumers bound since construction, readable within the package.
     */
    int getClientMetricsCount() {
        return kafkaClientMetrics.size();
    }
}
