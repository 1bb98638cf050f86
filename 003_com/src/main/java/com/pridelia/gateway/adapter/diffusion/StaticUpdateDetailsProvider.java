/*
 * Supplies publication details fixed at construction from configured topic properties, ignoring
 * what the source topic reports. The constructor checks the topic type and builds one
 * TopicSpecification. Every later call returns that same specification or type, or hands the value
 * back unchanged, so nothing in the provider changes after construction.
 */
package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.TopicUtils;
import com.pridelia.gateway.config.model.latest.TopicPropertiesConfig;
import com.pridelia.gateway.converters.NonParameterisedConverterFactory;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import net.jcip.annotations.Immutable;

/**
 * Provides update details from statically configured topic properties.
 *
 */
@Immutable
public class StaticUpdateDetailsProvider implements UpdateDetailsProvider {

    private final TopicType configuredTopicType;
    private final TopicSpecification topicSpecification;

    public StaticUpdateDetailsProvider(TopicPropertiesConfig configuredTopicProperties) {
        this.configuredTopicType = configuredTopicProperties.getTopicType();

        // Construction fails at once when no type is configured, because both the specification
        // and the sink payload converter depend on it.
        if (configuredTopicType == null) {
            throw new IllegalStateException("'TopicType' is not configured in the configuration");
        }

        this.topicSpecification = TopicUtils.createTopicSpecification(
            configuredTopicType,
            configuredTopicProperties.getPersistencePolicy(),
            configuredTopicProperties.isTimeSeries(),
            configuredTopicProperties.getTimeSeriesRetainedRange(),
            configuredTopicProperties.getTimeSeriesSubscriptionRange(),
            configuredTopicProperties.isPublishValuesOnly(),
            configuredTopicProperties.isDontRetainValue()
        );
    }

    @Override
    public Object getValueToPublish(TopicType topicType, Object value) {
        return value;
    }

    /**
     * Both getters ignore their arguments, so every source topic gets the specification and type
     * that were derived once from configuration.
     */
    @Override
    public TopicSpecification getTopicSpecification(TopicProperties sourceTopicProperties) {
        return topicSpecification;
    }

    @Override
    public TopicType getTopicType(TopicProperties topicProperties) {
        return configuredTopicType;
    }

    /**
     * The payload converter is looked up by the configured type and set on the builder by its
     * name. The builder is returned unbuilt, leaving callers to add further properties before
     * building.
     */
    @Override
    public SinkHandler.SinkServiceProperties.Builder createSinkServicePropertiesBuilder() throws InvalidConfigurationException {
        return DiffusionGatewayFramework.newSinkServicePropertiesBuilder()
            .payloadConverter(NonParameterisedConverterFactory.getConverterToConvertToDiffusionTopic(configuredTopicType).getName());
    }

}
