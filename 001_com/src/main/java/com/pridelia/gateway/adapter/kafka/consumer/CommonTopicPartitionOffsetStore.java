package com.pridelia.gateway.adapter.kafka.consumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * Common class to store the offset data for partitions that are common to all kafka consumers.
 * All operations in this class are guaranteed to be thread-safe.
 */
@ThreadSafe
public final class CommonTopicPartitionOffsetStore {

    /**
     * Holds offsets handed over by a consumer when its partitions were revoked, so the consumer
     * that gets them next can commit them.
     */
    private final Map<TopicPartition, OffsetAndMetadata> offsetsByPartitionMapToCommit;
    /**
     * Marked offsets survive a handover too, but only the first one stored per partition is kept.
     */
    private final Map<TopicPartition, OffsetAndMetadata> markedOffsetsByPartitionMap;

    public CommonTopicPartitionOffsetStore() {
        offsetsByPartitionMapToCommit = new ConcurrentHashMap<>();
        markedOffsetsByPartitionMap = new ConcurrentHashMap<>();
    }

    /**
     * Thread-safe update to the common offset map using {@link Map#put(Object, Object)}
     */
    void addToOffsetsByPartitionMapToCommit(final TopicPartition topicPartition, final OffsetAndMetadata offsetAndMetadata) {
        // Last writer wins: a newer hand-over replaces the stored offset for the partition.
        offsetsByPartitionMapToCommit.put(topicPartition, offsetAndMetadata);
    }

    /**
     * Thread-safe update to the common offset map using {@link Map#putIfAbsent(Object, Object)}
     */
    void addToMarkedOffsetsByPartitionMap(final TopicPartition topicPartition, final OffsetAndMetadata offsetAndMetadata) {
        // putIfAbsent keeps the earliest marked offset; later revocations for the same partition
        // are ignored.
        markedOffsetsByPartitionMap.putIfAbsent(topicPartition, offsetAndMetadata);
    }

    OffsetAndMetadata getFromOffsetsByPartitionMapToCommit(TopicPartition topicPartition) {
        // Entries are never removed, so a partition keeps its handed-over offset for the life of
        // the store.
        return this.offsetsByPartitionMapToCommit.get(topicPartition);
    }

    OffsetAndMetadata removeFromMarkedOffsetsByPartitionMap(TopicPartition topicPartition) {
        return this.markedOffsetsByPartitionMap.remove(topicPartition);
    }
}
