package com.pridelia.gateway.adapter.kafka.consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.NotThreadSafe;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the offset commits for the consumer. It uses the {@link CommonTopicPartitionOffsetStore} to add all the
 * offsets to committed for a topic partition to a common data store or to retrieve them. This is necessary for failing over
 * in the event of a kafka consumer rebalance.
 */
@NotThreadSafe
final class ConsumerOffsetHandler implements ConsumerRebalanceListener {

    private static final Logger LOG = LoggerFactory.getLogger(ConsumerOffsetHandler.class);

    private final Consumer<?, ?> kafkaConsumer;
    /**
     * Pending offsets per partition, kept across commits; entries leave only when the partition is
     * revoked.
     */
    private final Map<TopicPartition, OffsetAndMetadata> offsetsByPartitionMapToCommit;
    /**
     * Marked offsets take precedence over pending ones at commit time and are the targets of
     * overrideToMarkedOffset.
     */
    private final Map<TopicPartition, OffsetAndMetadata> markedOffsetsByPartitionMap;
    private final CommonTopicPartitionOffsetStore commonTopicPartitionOffsetStore;

    private final Collection<TopicPartition> assignedTopicPartitions;
    /**
     * Holds the {@link Map} of all the offsets that was last committed , so that it can be used to check if updating the
     * offsets are needed.
     */
    private final Map<TopicPartition, OffsetAndMetadata> lastCommittedOffsetsByPartition;

    /**
     * Constructor which sets the given {@link Consumer} instance.
     */
    ConsumerOffsetHandler(final Consumer<?, ?> kafkaConsumer, CommonTopicPartitionOffsetStore commonTopicPartitionOffsetStore) {
        this.kafkaConsumer = kafkaConsumer;
        this.offsetsByPartitionMapToCommit = new ConcurrentHashMap<>();
        this.markedOffsetsByPartitionMap = new ConcurrentHashMap<>();
        this.assignedTopicPartitions = Collections.synchronizedList(new ArrayList<>());
        this.lastCommittedOffsetsByPartition = new ConcurrentHashMap<>();
        this.commonTopicPartitionOffsetStore = commonTopicPartitionOffsetStore;
    }

    void addToOffsetsByPartitionMapToCommit(final TopicPartition topicPartition, final OffsetAndMetadata offsetAndMetadata) {
        this.offsetsByPartitionMapToCommit.put(topicPartition, offsetAndMetadata);
    }

    Map<TopicPartition, OffsetAndMetadata> getOffsetsByPartitionMapToCommit() {
        // Return an unmodifiable view
        return Collections.unmodifiableMap(this.offsetsByPartitionMapToCommit);
    }

    void addToMarkedOffsetsByPartitionMap(final TopicPartition topicPartition, final OffsetAndMetadata offsetAndMetadata) {
        // Keeps the first mark per partition; a new mark needs the rewind to it or
        // removeFromMarkedOffsetsByPartitionMap first.
        this.markedOffsetsByPartitionMap.putIfAbsent(topicPartition, offsetAndMetadata);
    }

    Map<TopicPartition, OffsetAndMetadata> getMarkedOffsetsByPartitionMap() {
        return Collections.unmodifiableMap(this.markedOffsetsByPartitionMap);
    }

    void removeFromMarkedOffsetsByPartitionMap(final TopicPartition topicPartition) {
        this.markedOffsetsByPartitionMap.remove(topicPartition);
    }

    void removeFromMarkedOffsetsByPartitionMap(final TopicPartition topicPartition, final long offset) {
        // Removes the mark only if it is the given record's offset.
        this.markedOffsetsByPartitionMap.computeIfPresent(topicPartition,
            (partition, marked) -> marked.offset() == offset ? null : marked);
    }

    void commitAsync() {
        // Override the offsets to commit map with partitions
        // present in `markedOffsetsByPartitionMap`
        markedOffsetsByPartitionMap.forEach((topicPartition, offsetAndMetadata) -> {
            // A mark only replaces an offset that is already pending; a mark alone does not create
            // a commit.
            if (offsetsByPartitionMapToCommit.containsKey(topicPartition)) {
                offsetsByPartitionMapToCommit.put(topicPartition, offsetAndMetadata);
            }
        });

        // Filter out any requests to commit existing offset's
        Map<TopicPartition, OffsetAndMetadata> offsetsToCommit = new HashMap<>();
        offsetsByPartitionMapToCommit.forEach((topicPartition, offsetAndMetadata) -> {
            final OffsetAndMetadata lastCommittedOffSetAndMetadata = lastCommittedOffsetsByPartition.get(topicPartition);
            // Skips partitions whose pending offset equals the last successful commit, so repeated
            // calls with no progress send nothing.
            final boolean offsetRequiresCommitting = lastCommittedOffSetAndMetadata == null
                    || !Objects.equals(lastCommittedOffSetAndMetadata, offsetAndMetadata);
            if (offsetRequiresCommitting) {
                offsetsToCommit.put(topicPartition, offsetAndMetadata);
            }
        });

        // Commit any outstanding offsets
        if (offsetsToCommit.isEmpty()) {
            // No commit request is sent when nothing changed.
            return;
        }

        kafkaConsumer.commitAsync(offsetsToCommit, (offsets, exception) -> {
            if (exception == null) {
                // Records only offsets the broker confirmed; on failure they stay uncommitted and
                // are retried on the next call.
                lastCommittedOffsetsByPartition.putAll(offsets);
            } else {
                // A failure is only logged; the offsets remain pending and a later commit, here or
                // by the next assignee, can send them.
                LOG.warn("Failed to commit offsets for these topicPartitions: {}. "
                        + "If this is because of consumer rebalance, next assigned Kafka consumer will "
                        + "commit the offsets.", offsets.keySet(), exception);
            }
        });
    }

    void overrideToMarkedOffset() {
        Map<TopicPartition, OffsetAndMetadata> offsetMapWithSeekFailure = new HashMap<>();
        // Seeks every partition back to its marked offset so those records are read again.
        getMarkedOffsetsByPartitionMap().forEach((topicPartition, offsetAndMetadata) -> {
            try {
                // Fails if the partition is no longer assigned to this consumer, as during a
                // rebalance.
                kafkaConsumer.seek(topicPartition, offsetAndMetadata.offset());
                // The rewind is made once: the records are fetched and published again, and a
                // failure marks its record again.
                markedOffsetsByPartitionMap.remove(topicPartition, offsetAndMetadata);
            } catch (IllegalArgumentException | IllegalStateException ex) {
                LOG.warn("Error occurred while trying to seek to marked offsets for {}. "
                        + "This might be because of kafka consumer rebalance.", topicPartition, ex);
                offsetMapWithSeekFailure.put(topicPartition, offsetAndMetadata);
            }
        });

        // Remove all the offsets that could not be seeked from `markedOffsetsByPartitionMap`
        offsetMapWithSeekFailure.keySet().forEach(this::removeFromMarkedOffsetsByPartitionMap);
    }

    @Override
    public void onPartitionsRevoked(final Collection<TopicPartition> topicPartitions) {
        if (LOG.isInfoEnabled()) {
            LOG.info("{} topic partitions revoked for this Kafka consumer", topicPartitions);
        }

        // Reset the last committed offsets by partition
        lastCommittedOffsetsByPartition.clear();

        // Move the offsets of revoked partitions to the common store
        topicPartitions.forEach(partition -> {
            // Each revoked partition's state moves to the common store so whichever consumer
            // receives it can resume from it.
            final OffsetAndMetadata markedOffsetAndMetaData = this.markedOffsetsByPartitionMap.remove(partition);
            final OffsetAndMetadata offsetAndMetadataToCommit = this.offsetsByPartitionMapToCommit.remove(partition);
            if (offsetAndMetadataToCommit != null) {
                this.commonTopicPartitionOffsetStore.addToOffsetsByPartitionMapToCommit(partition, offsetAndMetadataToCommit);
            }
            if (markedOffsetAndMetaData != null) {
                this.commonTopicPartitionOffsetStore.addToMarkedOffsetsByPartitionMap(partition, markedOffsetAndMetaData);
            }
        });

        // The whole list is cleared, including partitions not in the revoked set.
        this.assignedTopicPartitions.clear();
    }

    @Override
    public void onPartitionsAssigned(final Collection<TopicPartition> topicPartitions) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Assigned {} topic partitions to this Kafka consumer", topicPartitions);
        }

        // Reset the last committed offsets by partition
        lastCommittedOffsetsByPartition.clear();
        // Appended without duplicate checks; the list is emptied only by onPartitionsRevoked.
        this.assignedTopicPartitions.addAll(topicPartitions);
        // Update the last marked offsets for assigned partitions
        topicPartitions.forEach(topicPartition -> {
            final OffsetAndMetadata markedOffsetAndMetadata =
                    this.commonTopicPartitionOffsetStore.removeFromMarkedOffsetsByPartitionMap(topicPartition);
            if (markedOffsetAndMetadata != null) {
                // Takes over the mark a previous owner handed over; it leaves the common store, and
                // comes back to it at the next revocation only if it is still marked.
                this.markedOffsetsByPartitionMap.put(topicPartition, markedOffsetAndMetadata);
            }

            final OffsetAndMetadata offsetAndMetadataToCommit =
                    this.commonTopicPartitionOffsetStore.getFromOffsetsByPartitionMapToCommit(topicPartition);
            if (offsetAndMetadataToCommit != null) {
                this.offsetsByPartitionMapToCommit.put(topicPartition, offsetAndMetadataToCommit);
            }
        });

        // Commit asynchronously the offsets after an assignment to make sure
        // if there are any new partitions assigned without any offsets being
        // committed, that will be done.
        commitAsync();
    }

    /**
     * Returns the assigned topic partitions currently.
     *
     * @return the assigned topic partitions currently.
     */
    public Collection<TopicPartition> getAssignedTopicPartitions() {
        // Returns the live synchronized list, not a copy; iterate it while holding its lock.
        return this.assignedTopicPartitions;
    }

    /**
     * Updates the {@code lastCommittedOffsetsByPartition} with an offset committed
     * outside the default {@code commitAsync(callback)} mode used by this class.
     * <p></p> Note that this method is ONLY intended for unit testing purposes.
     * @param topicPartition the partition whose offset was committed
     * @param committedOffsetAndMetadata the offset committed outside {@link #commitAsync()} method of this class
     */
    void testOnlyPutLastCommittedOffsetsByPartition(final TopicPartition topicPartition,
                                                    final OffsetAndMetadata committedOffsetAndMetadata) {
        lastCommittedOffsetsByPartition.put(topicPartition, committedOffsetAndMetadata);
    }

    /**
     * Test-only method for retrieving {@code lastCommittedOffsetsByPartition}
     * @return The unmodifiable {@link Map} of {@code lastCommittedOffsetsByPartition}
     */
    Map<TopicPartition, OffsetAndMetadata>  testOnlyGetLastCommittedOffsetsByPartition() {
        return Collections.unmodifiableMap(this.lastCommittedOffsetsByPartition);
    }
}
