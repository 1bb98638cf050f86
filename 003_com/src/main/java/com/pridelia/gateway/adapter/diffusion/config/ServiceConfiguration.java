package com.pridelia.gateway.adapter.diffusion.config;

/**
 * Common interface for services to remote server.
 */
public interface ServiceConfiguration {

    /**
     * The default value for the topic mapping function,
     * which assumes that the target topic is the same path as the source topic.
     */
    String DEFAULT_TOPIC_MAPPING_FUNCTION_VALUE = "<path(0)>";

    /**
     * The topic mapping function property.
     */
    String TOPIC_MAPPING_FUNCTION_PROPERTY = "topicMappingFunction";

    /**
     * Topic mapping function.
     *
     * @return the topic mapping function.
     */
    String getTopicMappingFunction();

    /**
     * On-demand publication.
     *
     * @return the on-demand publication.
     */
    OnDemandPublicationConfig getOnDemandPublication();
}
