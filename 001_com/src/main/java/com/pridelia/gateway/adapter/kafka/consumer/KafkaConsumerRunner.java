/*
 * Pulls batches of records from Kafka and hands each one to a publisher delegate, which updates or
 * removes the matching Diffusion topic asynchronously. poll applies any rewind marks left by
 * earlier failures, fetches one batch, and walks it partition by partition. For each partition it
 * commits past the last record it handled. When a publish fails, its callback marks that record's
 * offset for the next poll and flags the Kafka topic, so the rest of the batch for that topic is
 * left unhandled. The flag set is shared with publish callbacks that can run on other threads,
 * while the class as a whole is meant for one polling thread.
 */
package com.pridelia.gateway.adapter.kafka.consumer;

import com.pridelia.gateway.adapter.kafka.DiffusionTopicGenerator;
import com.pridelia.gateway.adapter.kafka.consumer.publisher.PublisherDelegate;
import com.pridelia.gateway.adapter.kafka.metrics.ConsumerMetricsService;
import com.pridelia.gateway.adapter.kafka.model.MessageType;
import com.pridelia.gateway.adapter.kafka.model.SkipReason;
import com.pridelia.gateway.adapter.kafka.model.TombstoneAction;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.exceptions.DiffusionSecurityException;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.jcip.annotations.NotThreadSafe;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumer records from Kafka topics and publish to Diffusion topics.
 *
 */
@NotThreadSafe
public final class KafkaConsumerRunner {

    private static final Logger LOG = LoggerFactory.getLogger(KafkaConsumerRunner.class);

    /**
     * Holds Kafka topic names whose Diffusion update failed during the current round; it is
     * synchronized because handleException runs on whichever thread completes a publish future,
     * and poll empties it at the start of each round.
     */
    private final Set<String> topicWithUpdateErrors = Collections.synchronizedSet(new HashSet<>());
    private final Consumer<?, ?> kafkaConsumer;
    private final PublisherDelegate publisherDelegate;
    private final StateHandler stateHandler;
    private final ConsumerOffsetHandler consumerOffsetHandler;
    private final DiffusionTopicGenerator diffusionTopicGenerator;
    private final ConsumerMetricsService metricsService;
    private final ServiceDefinition serviceDefinition;
    /**
     * Upper bound that each poll blocks waiting for records, passed to Consumer.poll as a
     * Duration.
     */
    private final long pollTimeoutMs;
    private final MessageType keyType;
    private final MessageType valueType;
    private final TombstoneAction tombstoneAction;

    public KafkaConsumerRunner(Consumer<?, ?> kafkaConsumer,
                               MessageType keyType,
                               MessageType valueType,
                               PublisherDelegate publisherDelegate,
                               StateHandler stateHandler,
                               ConsumerOffsetHandler consumerOffsetHandler,
                               DiffusionTopicGenerator diffusionTopicGenerator,
                               ConsumerMetricsService metricsService,
                               ServiceDefinition serviceDefinition,
                               TombstoneAction tombstoneAction,
                               long pollTimeoutMs
                               ) {
        this.kafkaConsumer = kafkaConsumer;
        this.publisherDelegate = publisherDelegate;
        this.stateHandler = stateHandler;
        this.consumerOffsetHandler = consumerOffsetHandler;
        this.diffusionTopicGenerator = diffusionTopicGenerator;
        this.metricsService = metricsService;
        this.serviceDefinition = serviceDefinition;
        this.tombstoneAction = tombstoneAction;
        this.pollTimeoutMs = pollTimeoutMs;
        this.keyType = keyType;
        this.valueType = valueType;
    }

    /**
     * The returned future is already complete when it is handed back, because
     * consumeConsumerRecords completes it synchronously; it does not wait for the asynchronous
     * Diffusion publishes started in this round.
     */
    public CompletableFuture<?> poll() {
        topicWithUpdateErrors.clear();

        // Runs before the fetch so that offsets marked by handleException in an earlier round are
        // applied first, and the failed records can be fetched again.
        consumerOffsetHandler.overrideToMarkedOffset();

        ConsumerRecords<?, ?> consumerRecords;
        try {
            consumerRecords = kafkaConsumer.poll(Duration.ofMillis(pollTimeoutMs));
        } catch (AuthenticationException | AuthorizationException | SerializationException ex) {
            LOG.error("Irrecoverable failure occurred when polling messages from Kafka broker in service '{}'. Hence, this service will be paused. This might have been caused due to configuration errors.", serviceDefinition, ex);
            stateHandler.reportStatus(StateHandler.Status.RED, "Kafka poll error", "Received irrecoverable error while trying to poll messages");
            metricsService.incrementKafkaPollErrorTotalCounter(ex);
            return CompletableFuture.completedFuture(null);
        } catch (InterruptException | WakeupException ex) {
            LOG.warn("Interrupted when polling Kafka consumer");
            kafkaConsumer.close();
            return CompletableFuture.completedFuture(null);
        } catch (KafkaException ex) {
            LOG.error("Error occurred when polling Kafka records in service '{}'", serviceDefinition, ex);
            // Uses the consumer's own commitAsync rather than the offset handler, then gives up on
            // this round with an empty completed future.
            kafkaConsumer.commitAsync();
            metricsService.incrementKafkaPollErrorTotalCounter(ex);
            return CompletableFuture.completedFuture(null);
        }

        CompletableFuture<?> pollCf = new CompletableFuture<>();
        consumeConsumerRecords(consumerRecords, pollCf);
        return pollCf;
    }

    public void subscribe(List<String> topics, boolean regexSubscription) {
        if (regexSubscription) {
            // Topic names are joined as regex alternatives, so ["orders.*", "prices"] becomes
            // "orders.*|prices" and any dot in a plain name also matches any character.
            subscribe(Pattern.compile(String.join("|", topics)));
        } else {
            subscribe(topics);
        }
        LOG.info("Subscribed to {} Kafka topics in service '{}'", topics, serviceDefinition);
    }

    public void bindConsumerToMeterRegistry() {
        this.metricsService.bindConsumerToMeterRegistry(kafkaConsumer);
    }

    private void subscribe(Pattern pattern) {
        // Passing the offset handler as the rebalance listener lets it react to partition
        // assignment changes for this subscription.
        kafkaConsumer.subscribe(pattern, consumerOffsetHandler);
        stateHandler.reportStatus(StateHandler.Status.GREEN, "Kafka topic subscription", "Subscribed to " + pattern + " Kafka topic pattern");
    }

    private void subscribe(List<String> topics) {
        kafkaConsumer.subscribe(topics, consumerOffsetHandler);
        stateHandler.reportStatus(StateHandler.Status.GREEN, "Kafka topic subscription", "Subscribed to " +  topics + " Kafka topics");
    }

    private void consumeConsumerRecords(ConsumerRecords<?, ?> consumerRecords, CompletableFuture<?> pollCf) {
        for (TopicPartition topicPartition : consumerRecords.partitions()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Received {} records from {} topic in service '{}'", consumerRecords.count(), topicPartition, serviceDefinition);
            }

            // A failure flagged earlier in this loop makes the consumer seek back to this
            // partition's first fetched offset, so the whole chunk is fetched again instead of
            // being skipped.
            if (topicWithUpdateErrors.contains(topicPartition.topic())) {
                kafkaConsumer.seek(topicPartition, consumerRecords.records(topicPartition).get(0).offset());
                continue;
            }

            List<? extends ConsumerRecord<?, ?>> topicPartitionedRecords = consumerRecords.records(topicPartition);
            metricsService.incrementKafkaRecordReceivedTotalCounter(topicPartitionedRecords.size(), topicPartition.topic(), String.valueOf(topicPartition.partition()));
            ConsumerRecord<?, ?> finalRecord = null;

            for (ConsumerRecord<?, ?> record : topicPartitionedRecords) {
                // A record that failed deserialization still becomes finalRecord, so its offset is
                // committed and it is never retried.
                if (ConsumerRecordUtils.hasDeserializationFailure(record)) {
                    metricsService.incrementKafkaRecordSkippedTotalCounter(SkipReason.DESERIALIZATION_FAILURE);
                    LOG.error("Ignoring record which encountered a deserialization failure from topic '{}' in service '{}'. Serialized byte size: {}",
                            topicPartition, serviceDefinition, record.serializedValueSize());
                    finalRecord = record;
                    continue;
                }
                String kafkaTopic = record.topic();
                // This can turn true mid-loop when an earlier publish of the same topic fails on
                // another thread. Seeking to this record's offset makes the next poll start from
                // it. finalRecord stays at the previous handled record. For example, records 10–14
                // with the flag seen at 13 give a seek to 13 and a commit of 13.
                if (topicWithUpdateErrors.contains(kafkaTopic)) {
                    LOG.error("Encountered error when sending updates from {} Kafka topic to diffusion. Remaining messages received for this topic will not be processed in service '{}'.", kafkaTopic, serviceDefinition);
                    kafkaConsumer.seek(topicPartition, record.offset());
                    break;
                }

                // A PayloadConversionException is swallowed inside handleRecord, so a record whose
                // conversion fails is still treated as handled and its offset is committed.
                handleRecord(record);
                finalRecord = record;
            }
            if (finalRecord != null) {
                // Kafka commits the offset of the next record to read, hence the plus one; record
                // 12 as the last handled gives a committed offset of 13.
                consumerOffsetHandler.addToOffsetsByPartitionMapToCommit(
                        new TopicPartition(finalRecord.topic(),
                                finalRecord.partition()),
                        new OffsetAndMetadata(finalRecord.offset() + 1));
                consumerOffsetHandler.commitAsync();
            }
        }

        pollCf.complete(null);
    }

    private void handleRecord(ConsumerRecord<?, ?> record) {
        // The topic path is computed before the try block, so an exception from the generator is
        // not caught here and propagates out of poll.
        String diffusionTopic = diffusionTopicGenerator.generate(record);
        try {
            if (ConsumerRecordUtils.isTombstoneRecord(record)) {
                handleTombstoneRecord(record, diffusionTopic);
            } else {
                publishRecord(record, diffusionTopic);
            }
        } catch (PayloadConversionException ex) {
            metricsService.incrementKafkaRecordSkippedTotalCounter(SkipReason.PAYLOAD_CONVERSION_FAILURE);
            LOG.error("Failed to convert record from Kafka topic {} in service '{}'", record.topic(), serviceDefinition, ex);
        }
    }

    private void handleTombstoneRecord(ConsumerRecord<?, ?> record, String diffusionTopic) throws PayloadConversionException {
        // Counted under the configured action even when the tombstone is then ignored or dropped
        // for a missing key.
        metricsService.incrementKafkaTombstoneTotalCounter(tombstoneAction);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Tombstone action: {} for topic selector: '{}', key '{}' from Kafka topic '{}' in service '{}'",
                    tombstoneAction, diffusionTopic, record.key(), record.topic(), serviceDefinition);
        }
        // With IGNORE the tombstone is dropped before the key check, so keyless tombstones are not
        // counted as skipped in that mode.
        if (tombstoneAction == TombstoneAction.IGNORE) {
            return;
        }

        if (record.key() == null) {
            metricsService.incrementKafkaRecordSkippedTotalCounter(SkipReason.TOMBSTONE_WITHOUT_KEY);
            LOG.error("Ignoring tombstone with a null key from Kafka topic {} in service '{}': no Diffusion topic can be resolved from it",
                    record.topic(), serviceDefinition);
            return;
        }

        // The returned future is not kept; success and failure are handled only through these
        // callbacks, which may run after poll has returned.
        publisherDelegate.remove(diffusionTopic, record, keyType, valueType, tombstoneAction)
                .thenAccept(result -> handleSuccessfulDiffusionUpdate(record))
                .exceptionally(throwable -> {
                    handleException(throwable, record, diffusionTopic);
                    return null;
                });
    }

    private void publishRecord(ConsumerRecord<?, ?> record, String diffusionTopic) throws PayloadConversionException {
        publisherDelegate.publish(diffusionTopic, record, keyType, valueType)
                .thenAccept(result -> handleSuccessfulDiffusionUpdate(record))
                .exceptionally(throwable -> {
                    handleException(throwable, record, diffusionTopic);
                    return null;
                });
    }

    /**
     * Clears the rewind marked for this partition if it was marked for this record, so that the
     * record is not fetched again; a later record's success leaves the mark for the next poll.
     */
    private void handleSuccessfulDiffusionUpdate(ConsumerRecord<?, ?> record) {
        TopicPartition topicPartition = new TopicPartition(record.topic(), record.partition());
        if (LOG.isTraceEnabled()) {
            LOG.trace("Finished publishing {} to Diffusion", record);
        }
        // Passes the record's offset so the handler can compare it with the marked one for this
        // partition.
        consumerOffsetHandler.removeFromMarkedOffsetsByPartitionMap(topicPartition, record.offset());
    }

    private void handleException(Throwable throwable, ConsumerRecord<?, ?> record, String diffusionTopic) {
        String kafkaTopic = record.topic();
        TopicPartition topicPartition = new TopicPartition(kafkaTopic, record.partition());
        // exceptionally on a dependent stage receives a CompletionException wrapping the real
        // failure, so the cause is what tells a security error apart from other publish errors.
        Throwable cause = throwable.getCause();
        long offset = record.offset();
        if (cause instanceof DiffusionSecurityException) {
            LOG.error("Failed to send update to {} due to security error in service '{}'", diffusionTopic, serviceDefinition, cause);
        } else {
            LOG.error("Failed to publish update to {} Diffusion topic in service '{}'", diffusionTopic, serviceDefinition, cause);
        }
        // Marks the failed record's own offset, not offset plus one, so the next poll's override
        // rewinds to this record and it is published again.
        consumerOffsetHandler.addToMarkedOffsetsByPartitionMap(topicPartition, new OffsetAndMetadata(offset));
        // Flagging the topic stops the remaining records of this topic in the current batch, if
        // the loop has not passed them yet.
        topicWithUpdateErrors.add(kafkaTopic);
    }

    public void stop() {
        // wakeup is the one KafkaConsumer method that may be called from another thread; it makes
        // the current or next poll throw WakeupException, which poll handles by closing the
        // consumer.
        kafkaConsumer.wakeup();
    }

    PublisherDelegate getPublisherDelegate() {
        return this.publisherDelegate;
    }
}
