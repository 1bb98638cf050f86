/*
 * Hands each consumed Kafka record to a Diffusion publish call through one of two interchangeable
 * delegates. The default delegate passes the target topic and the whole record straight to a
 * Publisher. The custom delegate instead gathers the target topic, the source Kafka topic, the
 * record key and the partition into a context map, and passes that map with only the record value
 * to a CustomPublisher. Both return the publisher's future to the caller.
 */
package com.pridelia.gateway.adapter.kafka.consumer;

import com.pridelia.gateway.framework.CustomPublisher;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Publisher delegate to permit publisher customization
 */
public interface PublisherDelegate {
    /**
     * Publish an update to Diffusion
     * @param diffusionTopic
     * @param record
     * @return future
     * @throws PayloadConversionException
     */
    CompletableFuture<?> publish(String diffusionTopic, ConsumerRecord<?,?> record) throws PayloadConversionException;

    /**
     * Default delegate
     */
    class DefaultPublisherDelegate implements PublisherDelegate {
        private final Publisher publisher;

        public DefaultPublisherDelegate(Publisher publisher) {
            this.publisher = publisher;
        }

        @Override
        public CompletableFuture<?> publish(String diffusionTopic, ConsumerRecord<?, ?> record) throws PayloadConversionException {
            return publisher.publish(diffusionTopic, record);
        }
    }

    /**
     * Custom publisher delegate
     */
    class CustomPublisherDelegate implements PublisherDelegate {
        /**
         * Keys under which the CustomPublisher finds the record's metadata in the context map it
         * receives.
         */
        private static final String DEFAULT_DIFFUSION_TOPIC = "defaultDiffusionTopic";
        private static final String KAFKA_TOPIC = "kafkaTopic";
        private static final String RECORD_KEY = "key";
        private static final String RECORD_PARTITION = "partition";

        private final CustomPublisher customPublisher;

        public CustomPublisherDelegate(CustomPublisher customPublisher) {
            this.customPublisher = customPublisher;
        }

        @Override
        public CompletableFuture<?> publish(String diffusionTopic, ConsumerRecord<?, ?> record) throws PayloadConversionException {
            final Map<String, Object> context = new HashMap<>(4);
            context.put(DEFAULT_DIFFUSION_TOPIC, diffusionTopic);
            context.put(KAFKA_TOPIC, record.topic());
            context.put(RECORD_KEY, record.key());
            context.put(RECORD_PARTITION, record.partition());

            try {
                return customPublisher.process(context, record.value());
            } catch (PayloadConversionException ex) {
                throw ex;
            }  catch (Exception ex) {
                // Any other failure from process is not thrown; it is passed to
                // Util.getCfWithException, and the future that call builds is returned.
                return Util.getCfWithException(ex);
            }
        }
    }
}
