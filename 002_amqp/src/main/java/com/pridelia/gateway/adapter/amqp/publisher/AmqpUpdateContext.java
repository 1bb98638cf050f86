package com.pridelia.gateway.adapter.amqp.publisher;

import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.UpdateContext;

/**
 * An {@link UpdateContext} for events coming from AMQP.
 *
 */
public interface AmqpUpdateContext extends UpdateContext {

    /**
     * @return the name of the AMQP queue
     */
    String getSourceName();

    /**
     * Implementation of the {@link AmqpUpdateContext}
     */
    final class AmqpUpdateContextImpl implements AmqpUpdateContext {
        /**
         * All fields are final and set once, so each instance describes exactly one update.
         */
        private final String diffusionTopic;
        private final TopicProperties topicProperties;
        private final String sourceName;

        /**
         * Constructor
         *
         * @param diffusionTopic the destination Diffusion topic of this update
         * @param topicProperties the configured topic properties
         * @param sourceName the source AMQP queue name
         */
        public AmqpUpdateContextImpl(String diffusionTopic, TopicProperties topicProperties, String sourceName) {
            // No null checks are made; values are returned as given.
            this.diffusionTopic = diffusionTopic;
            this.topicProperties = topicProperties;
            this.sourceName = sourceName;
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
        public String getSourceName() {
            return sourceName;
        }
    }
}
