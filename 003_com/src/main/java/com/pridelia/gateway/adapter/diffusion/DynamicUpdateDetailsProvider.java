/*
 * Supplies sink-side topic details when the target topic type must follow each source topic rather
 * than the configuration. The constructor rejects any configuration that sets a topic type.
 * getTopicType and getTopicSpecification then take the type from the source topic's properties and
 * combine it with the configured properties. getValueToPublish converts values whose Java class
 * does not fit the topic type's data type. Specifications are cached in a synchronized map keyed
 * by the configured and source properties, so equal source properties reuse one specification.
 */
package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.TopicUtils;
import com.pridelia.gateway.config.model.latest.TopicPropertiesConfig;
import com.pridelia.gateway.converters.NonParameterisedConverterFactory;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.util.SelfCleaningMap;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * {@link UpdateDetailsProvider} that takes the topic type from the source topic.
 *
 * <P>This class is NOT thread safe.
 *
 */
@NotThreadSafe
public final class DynamicUpdateDetailsProvider
    implements UpdateDetailsProvider {

    /**
     * Its topic type is always null, as the constructor checks; every other property of the target
     * topic comes from here.
     */
    private final TopicPropertiesConfig configuredTopicProperties;
    /**
     * computeIfAbsent on a Collections.synchronizedMap runs under the map's lock, so a
     * specification is computed at most once per key even with concurrent callers.
     */
    private final Map<TopicSpecIdentifier, TopicSpecification> topicSpecifications =
        Collections.synchronizedMap(new SelfCleaningMap<>());

    /**
     * Constructor.
     *
     * @param configuredTopicProperties {@link TopicPropertiesConfig}
     */
    public DynamicUpdateDetailsProvider(final TopicPropertiesConfig configuredTopicProperties) {
        // Fails fast, because a configured topic type would conflict with taking the type from the
        // source topic.
        if (configuredTopicProperties.getTopicType() != null) {
            throw new IllegalStateException("'TopicType' is configured in the configuration");
        }

        this.configuredTopicProperties = configuredTopicProperties;
    }

    @Override
    public SinkHandler.SinkServiceProperties.Builder createSinkServicePropertiesBuilder() {
        return DiffusionGatewayFramework.newSinkServicePropertiesBuilder();
    }

    @Override
    public Object getValueToPublish(
            final TopicType topicType,
            final Object value)
        throws PayloadConversionException  {

        // The value has already been decoded to a Java representation.
        // So if the type of value matches the data type of the TopicType the value can be returned.
        // Otherwise a conversion needs to be performed
        if (topicType.getDataType().isAssignableFrom(value.getClass())) {
            // Subtypes also pass through unchanged, since isAssignableFrom accepts any class
            // assignable to the data type. The value must be non-null because getClass() is called
            // on it.
            return value;
        } else {
            // The converter is chosen by the target topic type, and a conversion failure
            // propagates as PayloadConversionException.
            return NonParameterisedConverterFactory
                .getConverterToConvertToDiffusionTopic(topicType)
                .convert(value);
        }
    }

    @Override
    public TopicSpecification getTopicSpecification(final TopicProperties sourceTopicProperties) {
        // The key pairs the fixed configured properties with the source properties, so two source
        // topics with equal properties share one cached specification.
        return topicSpecifications.computeIfAbsent(
            new TopicSpecIdentifier(configuredTopicProperties, sourceTopicProperties),
            x -> computeFinalTopicSpecification(sourceTopicProperties));
    }

    @Override
    public TopicType getTopicType(final TopicProperties sourceTopicProperties) {
        // The target type is exactly the source type, which is why the constructor forbids a
        // configured type.
        return sourceTopicProperties.getTopicType();
    }

    private TopicSpecification computeFinalTopicSpecification(final TopicProperties sourceTopicProperties) {
        // The topic type always comes from the source topic.
        // A time series source topic makes the target topic time series too: if the configuration
        // is not time series, the time series ranges of the source topic are used.
        // Otherwise all other properties come from the configuration.
        if (sourceTopicProperties.isTimeSeries()) {
            // Source and configuration are both time series: the configured retained and
            // subscription ranges win over the source's ranges.
            if (configuredTopicProperties.isTimeSeries()) {
                return replicateOnlyTopicType(sourceTopicProperties);
            } else {
                // Here isTimeSeries from the source is true, so the target becomes time series
                // with the source's ranges, while persistence, publish-values-only and
                // dont-retain-value still come from the configuration.
                return TopicUtils.createTopicSpecification(
                    sourceTopicProperties.getTopicType(),
                    configuredTopicProperties.getPersistencePolicy(),
                    sourceTopicProperties.isTimeSeries(),
                    sourceTopicProperties.getTimeSeriesRetainedRange(),
                    sourceTopicProperties.getTimeSeriesSubscriptionRange(),
                    configuredTopicProperties.isPublishValuesOnly(),
                    configuredTopicProperties.isDontRetainValue());
            }
        } else {
            // Non-time-series source: the configuration decides everything but the type, so a
            // time-series configuration still makes the target topic time series.
            return replicateOnlyTopicType(sourceTopicProperties);
        }
    }

    private TopicSpecification replicateOnlyTopicType(final TopicProperties sourceTopicProperties) {
        return TopicUtils.createTopicSpecification(
            sourceTopicProperties.getTopicType(),
            configuredTopicProperties.getPersistencePolicy(),
            configuredTopicProperties.isTimeSeries(),
            configuredTopicProperties.getTimeSeriesRetainedRange(),
            configuredTopicProperties.getTimeSeriesSubscriptionRange(),
            configuredTopicProperties.isPublishValuesOnly(),
            configuredTopicProperties.isDontRetainValue());
    }

    /**
     * Cache key for the specification map. hashCode combines the same two fields that equals
     * compares, so equal keys always land in the same bucket.
     */
    private static final class TopicSpecIdentifier {
        private final TopicPropertiesConfig configuredTopicProperties;
        private final TopicProperties sourceTopicProperties;

        TopicSpecIdentifier(
            final TopicPropertiesConfig configuredTopicProperties,
            final TopicProperties sourceTopicProperties) {

            this.configuredTopicProperties = configuredTopicProperties;
            this.sourceTopicProperties = sourceTopicProperties;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TopicSpecIdentifier)) {
                return false;
            }
            final TopicSpecIdentifier that = (TopicSpecIdentifier) o;
            return Objects.equals(configuredTopicProperties, that.configuredTopicProperties) &&
                sourceTopicProperties.equals(that.sourceTopicProperties);
        }

        @Override
        public int hashCode() {
            return Objects.hash(configuredTopicProperties, sourceTopicProperties);
        }
    }
}
