package com.pridelia.gateway.framework;

import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.util.List;
import java.util.Map;

/**
 * The handler of a source service, which publishes data to Diffusion topics.
 */
public interface SourceHandler extends ServiceHandler {

    /**
     * Returns the properties of the source service. Properties in the service configuration
     * take precedence over these.
     *
     * @return the source service properties, or null to use the framework defaults
     * @throws InvalidConfigurationException if the properties cannot be built
     */
    default SourceServiceProperties getSourceServiceProperties() throws InvalidConfigurationException {
        // Null leaves every property to the framework defaults and the service configuration,
        // which also takes precedence over anything returned here. An override should return
        // properties from the newSourceServicePropertiesBuilder() builder. For a builder that sets
        // nothing, the update mode is STREAMING. The topic type is then taken from the output of
        // the last payload converter, or is JSON when there are no converters. If building fails,
        // let the InvalidConfigurationException propagate instead of returning null, which would
        // quietly fall back to the defaults.
        return null;
    }

    /**
     * Properties of a source service. Create them with
     * {@link DiffusionGatewayFramework#newSourceServicePropertiesBuilder()}.
     */
    interface SourceServiceProperties {

        /**
         * Returns the type of the topics the service publishes to.
         *
         * @return the topic type
         */
        TopicType getTopicType();

        /**
         * Returns the names of the payload converters applied to published values, in order.
         *
         * @return the converter names, empty if there are none
         */
        List<String> getPayloadConverterNames();

        /**
         * Returns the update mode of the service.
         *
         * @return the update mode
         */
        UpdateMode getUpdateMode();

        /**
         * Builder of {@link SourceServiceProperties}.
         */
        interface Builder {

            /**
             * Sets the topic type. If unset, it is derived from the output of the last payload
             * converter, or is JSON if there are no converters.
             *
             * @param topicType the topic type
             * @return this builder
             */
            Builder topicType(TopicType topicType);

            /**
             * Adds a payload converter by name, with no parameters.
             *
             * @param name the converter name; null is ignored
             * @return this builder
             * @throws InvalidConfigurationException if no converter has the name
             */
            Builder payloadConverter(String name) throws InvalidConfigurationException;

            /**
             * Adds a payload converter by name, with parameters.
             *
             * @param name the converter name; null is ignored
             * @param parameters the converter parameters
             * @return this builder
             * @throws InvalidConfigurationException if no converter has the name or the
             *         parameters are invalid
             */
            Builder payloadConverter(String name, Map<String, Object> parameters)
                throws InvalidConfigurationException;

            /**
             * Adds a payload converter instance.
             *
             * @param converter the converter
             * @return this builder
             * @throws InvalidConfigurationException if the converter is null or unusable
             */
            Builder payloadConverter(PayloadConverter<?, ?> converter) throws InvalidConfigurationException;

            /**
             * Sets the update mode; the default is {@link UpdateMode#STREAMING}.
             *
             * @param updateMode the update mode
             * @return this builder
             */
            Builder updateMode(UpdateMode updateMode);

            /**
             * Builds the properties.
             *
             * @return the source service properties
             * @throws InvalidConfigurationException if the converters and topic type do not fit
             *         together
             */
            SourceServiceProperties build() throws InvalidConfigurationException;
        }
    }
}
