package com.pridelia.gateway.services.source;

import com.pridelia.gateway.config.model.latest.SourceFrameworkConfig;
import com.pridelia.gateway.config.model.latest.SourceServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.TopicPropertiesConfig;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.services.GatewayServiceValidator;
import com.pridelia.gateway.services.ServiceRegister;
import com.pridelia.gateway.services.sharedconfig.SharedConfigRegister;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source service validator used to validate the {@link SourceServiceCoreConfig} for a service.
 */
@ThreadSafe
public final class SourceServiceValidator extends GatewayServiceValidator<SourceServiceCoreConfig> {
    private static final Logger LOG = LoggerFactory.getLogger(SourceServiceValidator.class);

    /**
     * Create a new SourceServiceValidator with the specified parameters.
     *
     * @param secretResolvingObjectMapper {@link ObjectMapper} to resolve the secrets in the service configuration.
     * @param sharedConfigRegister contains the mapping from config name to config objects.
     * @param serviceRegisters to track resolved secrets and shared configs used by each service.
     * @param clazz class of the {@link SourceServiceCoreConfig} to which the service configuration JSON to be
     * converted
     */
    public SourceServiceValidator(
        ObjectMapper secretResolvingObjectMapper,
        SharedConfigRegister sharedConfigRegister,
        List<ServiceRegister<?>> serviceRegisters,
        Class<SourceServiceCoreConfig> clazz) {

        super(secretResolvingObjectMapper, sharedConfigRegister, serviceRegisters, clazz);
    }

    /**
     * Validate the service's configuration supplied.
     *
     * @param serviceName name of the service
     * @param configuration JSON to be read for the service configuration
     * @param schema schema of the service configuration
     * @return Validated {@link SourceServiceCoreConfig} for the given service
     * @throws InvalidConfigurationException throws this exception, if there are any validation errors in the
     * configuration
     */
    @Override
    public SourceServiceCoreConfig validate(
        String serviceName,
        String configuration,
        String schema) throws InvalidConfigurationException {

        // The base validation runs first and yields the parsed config that the source-specific
        // checks below read.
        SourceServiceCoreConfig serviceConfiguration = super.validate(
            serviceName,
            configuration,
            schema);

        SourceFrameworkConfig frameworkConfig = serviceConfiguration.getFrameworkConfig();

        // The custom-publisher check runs before the topic-property check, so when both are wrong
        // only this error is reported.
        validateCustomPublisher(serviceName, frameworkConfig);

        validateTopicProperties(serviceName, frameworkConfig.getTopicProperties());

        return serviceConfiguration;
    }

    public static void validateTopicProperties(
        final String serviceName,
        final TopicPropertiesConfig topicPropertiesConfig) throws InvalidConfigurationException {

        Map<String, String> additionalProperties = topicPropertiesConfig.getAdditionalProperties();

        // With no additional properties neither the consistency check nor the warning can apply.
        if (additionalProperties.isEmpty()) {
            return;
        }

        final String timeSeriesEventValue = additionalProperties.get("TIME_SERIES_EVENT_VALUE_TYPE");
        final TopicType topicType = topicPropertiesConfig.getTopicType();

        // The topic type and the time-series event value type must name the same type, ignoring
        // case; for example STRING and "string" pass. Either being absent skips the check.
        if (topicType != null &&
            timeSeriesEventValue != null &&
            !topicType.name().equalsIgnoreCase(timeSeriesEventValue)) {

            throw new InvalidConfigurationException(
                serviceName,
                Collections.singletonMap(
                    "topicProperties",
                    "Value of 'topicType' is specified to be '" + topicType + "' but" +
                        " the value of 'TIME_SERIES_EVENT_VALUE_TYPE'" +
                        " in 'additionalProperties is '" + timeSeriesEventValue + "'"
                )
            );
        }

        // Range properties without an event value type on a non time-series topic are only warned
        // about, not rejected.
        if ((additionalProperties.containsKey("TIME_SERIES_RETAINED_RANGE") ||
            additionalProperties.containsKey("TIME_SERIES_SUBSCRIPTION_RANGE")) &&
            !additionalProperties.containsKey("TIME_SERIES_EVENT_VALUE_TYPE") &&
            !topicPropertiesConfig.isTimeSeries()) {

            LOG.warn(
                "In service '{}', the topic is not configured to be timeSeries." +
                    " Hence, the timeSeries specific properties in the 'additionalProperties' will be ignored.",
                serviceName
            );
        }
    }

    public static void validateCustomPublisher(
        final String serviceName,
        final SourceFrameworkConfig frameworkConfig) throws InvalidConfigurationException {

        // Payload converters and a custom publisher are mutually exclusive; either alone is
        // accepted.
        if (frameworkConfig.getCustomPublisher() != null && frameworkConfig.getPayloadConverters() != null) {
            throw new InvalidConfigurationException(
                serviceName,
                Collections.singletonMap(
                    "customPublisherConfig",
                    "'payloadConverters' should not be specified in the framework config," +
                        " if 'customPublisherConfig' is configured"
                )
            );
        }
    }
}
