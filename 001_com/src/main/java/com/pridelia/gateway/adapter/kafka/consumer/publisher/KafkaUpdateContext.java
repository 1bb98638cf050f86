package com.pridelia.gateway.adapter.kafka.consumer.publisher;

import com.pridelia.gateway.adapter.kafka.model.MessageType;
import com.pridelia.gateway.adapter.kafka.model.TombstoneAction;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.UpdateContext;

import java.util.Optional;

/**
 * An {@link UpdateContext} for Kafka.
 *
 * <p> Can be used in custom publisher implementation to get information from
 * Kafka adapter.
 */
public interface KafkaUpdateContext extends UpdateContext {

    /**
     * @return The deserialized key type.
     */
    MessageType getKeyType();

    /**
     * @return The deserialized value type.
     */
    MessageType getValueType();

    /**
     * @return The tombstone action, may be empty if a non-tombstone update is processed
     */
    Optional<TombstoneAction> getTombstoneAction();

    /**
     * Default implementation of {@link KafkaUpdateContext} that is used internally by the Kafka adapter.
     */
    final class KafkaUpdateContextImpl implements KafkaUpdateContext {

        private final String diffusionTopic;
        private final TopicProperties topicProperties;
        private final MessageType keyType;
        private final MessageType valueType;
        /**
         * Null here means the update is not a tombstone; getTombstoneAction wraps it so callers
         * never see null.
         */
        private final TombstoneAction tombstoneAction;

        /**
         * Constructor.
         *
         * @param diffusionTopic    The topic on which the publish operation
         *                          should occur.
         * @param topicProperties   The topic properties to use on topic creation.
         * @param keyType           The deserialized key type of the consumer record.
         * @param valueType         The deserialized value type of the consumer record.
         */
        public KafkaUpdateContextImpl(
                final String diffusionTopic,
                final TopicProperties topicProperties,
                final MessageType keyType,
                final MessageType valueType) {
            // Delegates with a null tombstone action, so contexts built this way always report an
            // empty tombstone action.
            this(diffusionTopic, topicProperties, keyType, valueType, null);
        }

        /**
         * Constructor.
         *
         * @param diffusionTopic    The topic on which the publish operation
         *                          should occur.
         * @param topicProperties   The topic properties to use on topic creation.
         * @param keyType           The deserialized key type of the consumer record.
         * @param valueType         The deserialized value type of the consumer record.
         * @param tombstoneAction   Used for signalling a tombstone event; may be {@code null}.
         */
        public KafkaUpdateContextImpl(
                final String diffusionTopic,
                final TopicProperties topicProperties,
                final MessageType keyType,
                final MessageType valueType,
                final TombstoneAction tombstoneAction) {
            // Values are stored as given with no null checks; the topic properties come from the
            // custom publisher's configuration.
            this.diffusionTopic = diffusionTopic;
            this.topicProperties = topicProperties;
            this.keyType = keyType;
            this.valueType = valueType;
            this.tombstoneAction = tombstoneAction;
        }

        @Override
        public String getDiffusionTopic() {
            return diffusionTopic;
        }

        @Override
        public TopicProperties getTopicProperties() {
            return topicProperties;
        }

        @Override
        public MessageType getKeyType() {
            return keyType;
        }

        @Override
        public MessageType getValueType() {
            return valueType;
        }

        @Override
        public Optional<TombstoneAction> getTombstoneAction() {
            // Empty exactly when the five-argument constructor received null or the four-argument
            // constructor was used.
            return Optional.ofNullable(tombstoneAction);
        }
    }
}
