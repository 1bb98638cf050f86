package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

/**
 * Interface for topic type provider to provide topic type and topic specification for topic to be created in target
 * data server.
 *
 */
public interface UpdateDetailsProvider {
    /**
     * Returns payload to be published to target data server.
     *
     * @param topicType the type of topic to be created
     * @param value the payload received from local data server
     * @return nullable payload to be published
     * @throws PayloadConversionException if payload conversion fails
     */
    Object getValueToPublish(TopicType topicType, Object value) throws PayloadConversionException;

    /**
     * Returns topic specification of targeted topic to be created.
     *
     * @param topicProperties the topic properties
     * @return nullable topic specification
     */
    TopicSpecification getTopicSpecification(TopicProperties topicProperties);

    /**
     * Returns targeted topic type of topic to be created.
     *
     * @param topicProperties the topic properties
     * @return targeted topic type of topic to be created
     */
    TopicType getTopicType(TopicProperties topicProperties);

    /**
     * Creates sink service properties builder for remote server.
     *
     * @return the sink service properties builder
     * @throws InvalidConfigurationException if the configuration is invalid
     */
    SinkHandler.SinkServiceProperties.Builder createSinkServicePropertiesBuilder() throws InvalidConfigurationException;
}
