package com.pridelia.gateway.adapter.rest.handler;

import com.pridelia.gateway.framework.CustomPublisher;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.util.Util;

import java.util.concurrent.CompletableFuture;

/**
 * The delegate that publishes the REST API responses to the Diffusion topic.
 *
 */
public interface PublisherDelegate {

    /**
     * Publish to Diffusion using either the default publisher implementation, or a custom publisher implementation
     * @param diffusionTopic the Diffusion topic to publish to
     * @param value the REST API response
     * @return a {@link CompletableFuture} of the publish result
     * @throws PayloadConversionException if the custom publisher cannot convert to Diffusion type
     */
    CompletableFuture<?> publish(String diffusionTopic, Object value) throws PayloadConversionException;

    /**
     * Default publisher delegate implementation
     */
    class DefaultPublisherDelegate implements PublisherDelegate {

        private final Publisher publisher;

        /**
         * @param publisher The default {@link Publisher}
         */
        public DefaultPublisherDelegate(Publisher publisher) {
            this.publisher = publisher;
        }

        @Override
        public CompletableFuture<?> publish(String diffusionTopic, Object value) throws PayloadConversionException {
           // Exceptions from the default publisher, including PayloadConversionException, pass
           // through to the caller unchanged.
           return publisher.publish(diffusionTopic, value);
        }
    }

    /**
     * Custom publisher delegate implementation
     */
    class CustomPublisherDelegate implements PublisherDelegate {

        private final CustomPublisher<Object, RestUpdateContext> customPublisher;
        private final String baseUrl;
        private final String path;

        /**
         * @param customPublisher The custom {@link CustomPublisher}
         * @param baseUrl The base URL
         * @param path The resource path
         */
        public CustomPublisherDelegate(CustomPublisher<Object, RestUpdateContext> customPublisher, String baseUrl, String path) {
            this.customPublisher = customPublisher;
            this.baseUrl = baseUrl;
            this.path = path;
        }

        @Override
        public CompletableFuture<?> publish(String diffusionTopic, Object value) throws PayloadConversionException {
            try {
                // A new context is built on each publish so that the topic path passed in, the
                // configured topic properties and the configured base URL and path reach the
                // custom publisher together.
                return customPublisher.process(value, new RestUpdateContext.RestUpdateContextImpl(
                    diffusionTopic,
                    customPublisher.getConfiguredTopicProperties(),
                    baseUrl,
                    path
                ));
            } catch (PayloadConversionException ex) {
                // Propagate to caller
                throw ex;
            } catch (Exception ex) {
                // Any other failure, including a runtime exception from the custom publisher, is
                // returned as a future completed exceptionally instead of being thrown, so callers
                // observe it only through the future.
                return Util.getCfWithException(ex);
            }
        }
    }
}
