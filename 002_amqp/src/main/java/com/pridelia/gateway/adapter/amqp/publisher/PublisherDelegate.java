package com.pridelia.gateway.adapter.amqp.publisher;

import com.pridelia.gateway.framework.CustomPublisher;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.util.Util;

import jakarta.jms.Message;

import java.util.concurrent.CompletableFuture;

/**
 * A delegate that performs the update to Diffusion.
 *
 */
public interface PublisherDelegate {

    /**
     * Processes the given message.
     *
     * @param diffusionTopic the topic to publish the message to
     * @param message the message to process
     * @param queueName the name of the originating AMQP queue
     * @return a future that completes once processed, or completes exceptionally on error
     * @throws PayloadConversionException if there is a problem converting the message
     */
    CompletableFuture<?> publish(String diffusionTopic, Message message, String queueName) throws PayloadConversionException;

    /**
     * Default publishing behaviour, when provided with a payload converter.
     */
    class DefaultPublisherDelegate implements PublisherDelegate {

        private final Publisher publisher;

        /**
         * Constructor
         *
         * @param publisher the publisher
         */
        public DefaultPublisherDelegate(Publisher publisher) {
            this.publisher = publisher;
        }

        @Override
        public CompletableFuture<?> publish(String diffusionTopic, Message message, String queueName)
            throws PayloadConversionException {
            // The queue name is not used here; only the custom delegate passes it on.
            return publisher.publish(diffusionTopic, message);
        }
    }

    /**
     * Custom publishing behaviour, when provided with a custom publisher.
     */
    class CustomPublisherDelegate implements PublisherDelegate {

        private final CustomPublisher<Message, AmqpUpdateContext> customPublisher;

        /**
         * Constructor
         *
         * @param customPublisher the custom publisher
         */
        public CustomPublisherDelegate(CustomPublisher<Message, AmqpUpdateContext> customPublisher) {
            this.customPublisher = customPublisher;
        }

        @Override
        public CompletableFuture<?> publish(
            String diffusionTopic,
            Message message,
            String queueName
        ) throws PayloadConversionException {
            try {
                return customPublisher.process(
                    message,
                    new AmqpUpdateContext.AmqpUpdateContextImpl(
                        diffusionTopic,
                        customPublisher.getConfiguredTopicProperties(),
                        queueName
                    )
                );
            } catch (PayloadConversionException ex) {
                // Already a PayloadConversionException
                throw ex;
            } catch (Exception ex) {
                // Any other failure from the custom publisher is turned into a failed future, so
                // callers see one error path for publish failures.
                return Util.getCfWithException(ex);
            }
        }
    }
}
