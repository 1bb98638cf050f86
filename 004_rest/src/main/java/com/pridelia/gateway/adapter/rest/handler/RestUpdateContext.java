package com.pridelia.gateway.adapter.rest.handler;

import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.UpdateContext;

/**
 * When constructing a custom implementation of the {@link com.pridelia.gateway.framework.CustomPublisher}
 * interface, an instance of this class is passed along with the REST API data when calling the process method of an
 * implementation.
 *
 */

public interface RestUpdateContext extends UpdateContext {

    /**
     * This function returns the base URL.
     *
     * @return A {@link String} the base URL.
     */
    String getBaseUrl();

    /**
     * This function returns the path.
     *
     * @return A {@link String} the path.
     */
    String getPath();

    /**
     * The implementation of the {@link RestUpdateContext} interface
     */
    final class RestUpdateContextImpl implements RestUpdateContext {

        /**
         * All values are fixed at construction, so one context describes exactly one publish call.
         */
        private final String diffusionTopic;
        private final TopicProperties topicProperties;
        private final String baseUrl;
        private final String path;

        /**
         * @param diffusionTopic The Diffusion topic path
         * @param topicProperties The configured {@link TopicProperties} for the Diffusion topic
         * @param baseUrl The base URL from the configuration
         * @param path The path from the configuration
         */
        RestUpdateContextImpl(String diffusionTopic, TopicProperties topicProperties, String baseUrl, String path) {
            this.diffusionTopic = diffusionTopic;
            this.topicProperties = topicProperties;
            this.baseUrl = baseUrl;
            this.path = path;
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
        public String getBaseUrl() {
            return baseUrl;
        }

        @Override
        public String getPath() {
            return path;
        }

    }

}
