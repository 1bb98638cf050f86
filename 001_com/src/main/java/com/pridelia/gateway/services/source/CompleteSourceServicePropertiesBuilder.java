/*
 * Merges the gateway user's configuration with the properties the application set on its source
 * handler into one CompleteSourceServiceProperties. If the user set a topic type or payload
 * converters, both topic type and converter come from properties built from the user's settings.
 * Otherwise both come from the application, or from a default-built builder when the application
 * gave none. The update mode always comes from the application side. Persistence, time-series,
 * value flags and extra properties always come from the configuration's topic properties.
 */
package com.pridelia.gateway.services.source;

import com.pridelia.gateway.InternalPayloadConverter;
import com.pridelia.gateway.InternalSourceServiceProperties;
import com.pridelia.gateway.config.model.latest.PayloadConverterConfiguration;
import com.pridelia.gateway.config.model.latest.SourceFrameworkConfig;
import com.pridelia.gateway.config.model.latest.TopicPropertiesConfig;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.SourceHandler;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Supports building complete source service properties from user supplied and application set service properties.
 */

@Immutable
public final class CompleteSourceServicePropertiesBuilder {

    /**
     * Never instantiated; only the static build method is used.
     */
    private CompleteSourceServicePropertiesBuilder() {
    }

    public static CompleteSourceServiceProperties<?, ?> build(SourceFrameworkConfig sourceFrameworkConfig,
                                                              SourceHandler.SourceServiceProperties serviceProperties)
        throws InvalidConfigurationException {
        InternalSourceServiceProperties userSuppliedServiceProperties =
            getUserSuppliedServiceProperties(sourceFrameworkConfig);
        InternalSourceServiceProperties applicationSetServiceProperties =
            getInternalSourceServiceProperties(serviceProperties);

        InternalPayloadConverter<?, ?> payloadConverter = applicationSetServiceProperties.getPayloadConverter();
        TopicType finalTopicType = applicationSetServiceProperties.getTopicType();
        // Both values are replaced together, even if the user set only one of them, so the
        // application's value for the other is not used once any user setting exists.
        if (userSuppliedServiceProperties != null) {
            payloadConverter = userSuppliedServiceProperties.getPayloadConverter();
            finalTopicType = userSuppliedServiceProperties.getTopicType();
        }

        // All persistence, time-series and retention settings come from this object; none come
        // from the application properties.
        final TopicPropertiesConfig topicProperties = sourceFrameworkConfig.getTopicProperties();

        return new CompleteSourceServiceProperties<>(
                finalTopicType,
                payloadConverter,
                applicationSetServiceProperties.getUpdateMode(),
                topicProperties.getPersistencePolicy(),
                topicProperties.isTimeSeries(),
                topicProperties.getTimeSeriesRetainedRange(),
                topicProperties.getTimeSeriesSubscriptionRange(),
                topicProperties.isPublishValuesOnly(),
                topicProperties.isDontRetainValue(),
                topicProperties.getAdditionalProperties()
        );
    }

    private static InternalSourceServiceProperties getUserSuppliedServiceProperties(SourceFrameworkConfig sourceFrameworkConfig)
        throws InvalidConfigurationException {
        TopicPropertiesConfig topicPropertiesConfig = sourceFrameworkConfig.getTopicProperties();
        TopicType userSuppliedTopicType = topicPropertiesConfig == null ? null : topicPropertiesConfig.getTopicType();
        List<PayloadConverterConfiguration> userSuppliedPayloadConverters =
            sourceFrameworkConfig.getPayloadConverters();
        InternalSourceServiceProperties userSuppliedServiceProperties = null;
        // Needs at least one user setting; with neither a topic type nor a converter list, null is
        // returned and the application values apply.
        if (userSuppliedTopicType != null || userSuppliedPayloadConverters != null) {
            SourceHandler.SourceServiceProperties.Builder builderWithUserSuppliedConfigs =
                DiffusionGatewayFramework.newSourceServicePropertiesBuilder()
                    .topicType(userSuppliedTopicType);

            if (userSuppliedPayloadConverters != null) {
                // Converters are passed to the builder one at a time in the order the
                // configuration lists them.
                for (PayloadConverterConfiguration userSuppliedPayloadConverter : userSuppliedPayloadConverters) {
                    builderWithUserSuppliedConfigs.payloadConverter(
                        userSuppliedPayloadConverter.getName(),
                        userSuppliedPayloadConverter.getParameters()
                    );
                }
            }
            // An InvalidConfigurationException from build propagates out of build and reaches the
            // caller.
            userSuppliedServiceProperties = (InternalSourceServiceProperties) builderWithUserSuppliedConfigs.build();
        }

        return userSuppliedServiceProperties;
    }

    private static InternalSourceServiceProperties getInternalSourceServiceProperties(
        SourceHandler.SourceServiceProperties sourceServiceProperties)
        throws InvalidConfigurationException {
        if (sourceServiceProperties == null) {
            // No application supplied properties, so fall back to the defaults of a fresh builder
            return (InternalSourceServiceProperties) DiffusionGatewayFramework.newSourceServicePropertiesBuilder()
                .build();
        }

        // The application's object is cast directly, so it must be an
        // InternalSourceServiceProperties instance or the cast throws ClassCastException.
        return (InternalSourceServiceProperties) sourceServiceProperties;
    }

}
