/*
 * Tests how the Kafka consumer's offsets are handled when a publication fails and when a partition
 * moves between consumers, with MockConsumer in place of a broker. In the first test, the runner
 * polls two records of one partition and hands them to a publisher delegate whose futures the test
 * completes by hand. Offset 0 fails and offset 1 succeeds, and after the next poll the consumer's
 * position must be back at offset 0. In the second test, three ConsumerOffsetHandlers share one
 * CommonTopicPartitionOffsetStore. A mark made in one handler must reach the next handler through
 * a revoke and an assign, and once removed it must not reach a third.
 */
package com.pridelia.gateway.adapter.kafka.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pridelia.gateway.adapter.kafka.DiffusionTopicGenerator;
import com.pridelia.gateway.adapter.kafka.consumer.publisher.PublisherDelegate;
import com.pridelia.gateway.adapter.kafka.metrics.ConsumerMetricsServiceImpl;
import com.pridelia.gateway.adapter.kafka.model.MessageType;
import com.pridelia.gateway.adapter.kafka.model.TombstoneAction;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetResetStrategy;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

/**
 * The rewind to a record whose publication failed, with the client library's MockConsumer in place
 * of the broker.
 */
class ConsumerOffsetsTest {

    /**
     * Partition 0 of topic "t" is the only partition used: every record, rebalance and mark in
     * both tests is on it.
     */
    private static final TopicPartition PARTITION = new TopicPartition("t", 0);

    @Test
    void aFailedRecordIsFetchedAgainThoughALaterRecordOfItsPartitionIsPublished() throws Exception {
        // With EARLIEST as the reset strategy and the beginning offset set to 0 below, fetching
        // starts at offset 0, because no offset has been committed.
        final MockConsumer<String, String> consumer = new MockConsumer<>(OffsetResetStrategy.EARLIEST);
        final ConsumerOffsetHandler offsetHandler =
            new ConsumerOffsetHandler(consumer, new CommonTopicPartitionOffsetStore());
        // The publication futures are keyed by record offset and left incomplete, so the test
        // alone decides whether each record's publication succeeds or fails, and in what order.
        final Map<Long, CompletableFuture<Object>> publications = new ConcurrentHashMap<>();
        final KafkaConsumerRunner runner = new KafkaConsumerRunner(consumer, MessageType.STRING, MessageType.STRING,
            new PublisherDelegate() {
                @Override
                public CompletableFuture<?> publish(String diffusionTopic, ConsumerRecord<?, ?> value,
                    MessageType keyType, MessageType valueType) {
                    // computeIfAbsent gives a record that is published again the same future as
                    // before, not a fresh pending one.
                    return publications.computeIfAbsent(value.offset(), offset -> new CompletableFuture<>());
                }

                @Override
                public CompletableFuture<?> remove(String diffusionTopic, ConsumerRecord<?, ?> value,
                    MessageType keyType, MessageType valueType, TombstoneAction tombstoneAction) {
                    // Every record added below has a non-null value, and any call here throws.
                    throw new UnsupportedOperationException();
                }
            },
            null, offsetHandler, new DiffusionTopicGenerator("kafka/${topic}", false, false),
            new ConsumerMetricsServiceImpl("source", new SimpleMeterRegistry()), null, TombstoneAction.IGNORE, 10);
        // offsetHandler is passed as the subscription's ConsumerRebalanceListener, so it takes
        // part in the rebalance on the next line.
        consumer.subscribe(List.of("t"), offsetHandler);
        consumer.rebalance(List.of(PARTITION));
        // The reset strategy needs this beginning offset of 0 before the consumer can take a
        // position on the partition.
        consumer.updateBeginningOffsets(Map.of(PARTITION, 0L));
        consumer.addRecord(new ConsumerRecord<>("t", 0, 0, "k0", "a"));
        consumer.addRecord(new ConsumerRecord<>("t", 0, 1, "k1", "b"));
        // The first poll hands both records to the delegate, which leaves two pending futures, for
        // offsets 0 and 1. get waits only for the poll itself, not for those publications.
        runner.poll().get();

        // The first record's publication fails, and then the second's succeeds
        publications.get(0L).completeExceptionally(new IllegalStateException("refused"));
        publications.get(1L).complete(null);
        // The second poll runs after both outcomes are known: offset 1 published and offset 0
        // failed.
        runner.poll().get();

        // A position of 0 means the consumer went back to the failed record even though offset 1,
        // later in the same partition, was published. A position of 2 would skip offset 0 for
        // good.
        assertEquals(0, consumer.position(PARTITION));
    }

    @Test
    void aMarkClearedByTheConsumerItWasHandedToIsNotHandedOnAgain() {
        // A mark moves from one handler to the next only through this shared store, between one
        // handler's revoke and the next handler's assign.
        final CommonTopicPartitionOffsetStore store = new CommonTopicPartitionOffsetStore();
        final ConsumerOffsetHandler first =
            new ConsumerOffsetHandler(new MockConsumer<>(OffsetResetStrategy.EARLIEST), store);
        final ConsumerOffsetHandler second =
            new ConsumerOffsetHandler(new MockConsumer<>(OffsetResetStrategy.EARLIEST), store);
        final ConsumerOffsetHandler third =
            new ConsumerOffsetHandler(new MockConsumer<>(OffsetResetStrategy.EARLIEST), store);

        first.addToMarkedOffsetsByPartitionMap(PARTITION, new OffsetAndMetadata(5));
        // Revoking the partition must hand the first handler's mark at offset 5 to the store,
        // because the second handler is asserted to find it after its assign.
        first.onPartitionsRevoked(List.of(PARTITION));
        second.onPartitionsAssigned(List.of(PARTITION));
        assertEquals(Map.of(PARTITION, new OffsetAndMetadata(5)), second.getMarkedOffsetsByPartitionMap());

        // The second consumer publishes the marked record, then the partition moves on
        second.removeFromMarkedOffsetsByPartitionMap(PARTITION);
        // After the removal, this revoke leaves no mark for the partition. If the entry stored by
        // the first revoke were still in the store, the third handler would receive offset 5
        // again.
        second.onPartitionsRevoked(List.of(PARTITION));
        third.onPartitionsAssigned(List.of(PARTITION));
        assertEquals(Map.of(), third.getMarkedOffsetsByPartitionMap());
    }
}
