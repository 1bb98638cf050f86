package com.pridelia.gateway.adapter.kafka.consumer.publisher;

import com.pridelia.gateway.adapter.kafka.model.MessageType;
import com.pridelia.gateway.adapter.kafka.model.TombstoneAction;
import com.pridelia.gateway.framework.CustomPublisher;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.util.Util;

import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Abstracts the custom publisher from the actual {@link Publisher#publish(String, Object)}
 * invocation.
 * <p>
 * This is used internally within the adapter only.
 */
public interface PublisherDelegate {

    /**
     * Creates and sends an update using the supplied value.
     *
     * @param diffusionTopic    The topic on which the publish operation
     *                          should occur.
     * @param value             The value (from a Kafka {@link org.apache.kafka.clients.consumer.ConsumerRecord}) to use
     *                          while creating the update to send to Diffusion
     * @param keyType           The type of the key from the consumer record.
     * @param valueType         The type of the value from the consumer record.
     * @return The {@link CompletableFuture} that completes when the update has
     * been sent successfully; or throws an exception if the update fails to
     * send.
     * @throws PayloadConversionException If the incoming value cannot be converted to the target format
     */
    CompletableFuture<?> publish(
            String diffusionTopic,
            ConsumerRecord<?, ?> value,
            MessageType keyType,
            MessageType valueType) throws PayloadConversionException;

    /**
     * Requests that the supplied topic is removed.
     *
     * @param diffusionTopic    The topic to remove on the target Diffusion
     *                          instance.
     * @param value             The value (from a Kafka {@link org.apache.kafka.clients.consumer.ConsumerRecord}) to use
     *                          while creating the update to send to Diffusion
     * @param keyType           The type of the key from the consumer record.
     * @param valueType         The type of the value from the consumer record.
     * @param tombstoneAction   The tombstone action indicating where to remove the topic.
     * @return The {@link CompletableFuture} that can be used to determine the
     * status of the operation.
     * @throws PayloadConversionException If the incoming value cannot be converted to the target format
     */
    CompletableFuture<?> remove(
            String diffusionTopic,
            ConsumerRecord<?, ?> value,
            MessageType keyType,
            MessageType valueType,
            TombstoneAction tombstoneAction) throws PayloadConversionException;

    /**
     * Default implementation of {@link PublisherDelegate} that delegates to {@link Publisher}.
     * The input {@link ConsumerRecord} is sent as-is.
     * <p>
     * This is used by the KafkaAdapter internally, it is not exposed via the adapter APIs.
     */
    class DefaultPublisherDelegate implements PublisherDelegate {

        private final Publisher publisher;

        /**
         * Constructor.
         *
         * @param publisher     The publisher to publish to
         */
        public DefaultPublisherDelegate(final Publisher publisher) {
            // Every publish and remove on this delegate goes straight to this publisher.
            this.publisher = publisher;
        }

        @Override
        public CompletableFuture<?> publish(
                final String diffusionTopic,
                final ConsumerRecord<?, ?> value,
                final MessageType keyType,
                final MessageType valueType) throws PayloadConversionException {
            // The whole consumer record is passed as the value; key and value types are not used
            // on this path.
            return publisher.publish(diffusionTopic, value);
        }

        @Override
        public CompletableFuture<?> remove(
                final String diffusionTopic,
                final ConsumerRecord<?, ?> value,
                final MessageType keyType,
                final MessageType valueType,
                final TombstoneAction tombstoneAction) {
            // The tombstone action turns the topic path into a selector, so it decides which
            // topics are removed. It must not be null here or this call throws.
            return publisher.remove(tombstoneAction.toTopicSelector(diffusionTopic));
        }
    }

    /**
     * Implementation of {@link PublisherDelegate} that delegates to {@link CustomPublisher}.
     * <p>
     * This is used by the KafkaAdapter internally, it is not exposed via the adapter APIs.
     */
    class CustomPublisherDelegate implements PublisherDelegate {

        private final CustomPublisher<ConsumerRecord<?, ?>, KafkaUpdateContext> customPublisher;

        /**
         * Constructor.
         *
         * @param customPublisher The custom publisher to use for creating the updates
         */
        public CustomPublisherDelegate(final CustomPublisher<ConsumerRecord<?, ?>, KafkaUpdateContext> customPublisher) {
            // Both publish and remove go through this publisher's process method; the context
            // tells them apart.
            this.customPublisher = customPublisher;
        }

        @Override
        public CompletableFuture<?> publish(
                final String diffusionTopic,
                final ConsumerRecord<?, ?> value,
                final MessageType keyType,
                final MessageType valueType) throws PayloadConversionException {
            try {
                // A publish is a context with no tombstone action, so the custom publisher can
                // tell it apart from a remove.
                return customPublisher.process(
                        value,
                        new KafkaUpdateContext.KafkaUpdateContextImpl(
                                diffusionTopic,
                                customPublisher.getConfiguredTopicProperties(),
                                keyType,
                                valueType));
            } catch (PayloadConversionException ex) {
                // Conversion failures are thrown to the caller rather than wrapped, matching the
                // declared contract.
                throw ex;
            } catch (Exception ex) {
                // Any other failure, including runtime exceptions, becomes an exceptionally
                // completed future, so callers handle it in one place.
                return Util.getCfWithException(ex);
            }
        }

        @Override
        public CompletableFuture<?> remove(
                final String diffusionTopic,
                final ConsumerRecord<?, ?> value,
                final MessageType keyType,
                final MessageType valueType,
                final TombstoneAction tombstoneAction) throws PayloadConversionException {
            try {
                // A remove is signalled only by the tombstone action in the context; the custom
                // publisher decides what to do with it.
                return customPublisher.process(
                        value,
                        new KafkaUpdateContext.KafkaUpdateContextImpl(
                                diffusionTopic,
                                customPublisher.getConfiguredTopicProperties(),
                                keyType,
                                valueType,
                                tombstoneAction));
            } catch (PayloadConversionException ex) {
                // Rethrown unchanged, as in publish.
                throw ex;
            } catch (Exception ex) {
                // Other exceptions are returned as a failed future instead of propagating.
                return Util.getCfWithException(ex);
            }
        }
    }
}
