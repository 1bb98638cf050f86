/*
 * Chooses the properties a sink service runs with. If the sink framework config lists payload
 * converters, a new properties object is built from that list, and only the handler-supplied
 * autoSubscribe flag is carried over. Otherwise the handler-supplied properties are used as they
 * are, or framework defaults when those are null. build is the only entry point, and it tries the
 * user-supplied path first.
 */
package com.pridelia.gateway.services;

import com.pridelia.gateway.InternalSinkServiceProperties;
import com.pridelia.gateway.config.model.latest.PayloadConverterConfiguration;
import com.pridelia.gateway.config.model.latest.SinkFrameworkConfig;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Internal service properties builder
 */
@Immutable
public final class FinalSinkServicePropertiesBuilder {

    /**
     * Only static methods are used, so the class cannot be instantiated.
     */
    private FinalSinkServicePropertiesBuilder() {
    }

    /**
     * Builds {@link InternalSinkServiceProperties}.
     * Checks user supplied configs to generate service properties. If it is not set then provided {@link InternalSinkServiceProperties} is used.
     * if both null then default methods are used
     */
    public static InternalSinkServiceProperties build(
        SinkFrameworkConfig sinkFrameworkConfig,
        SinkHandler.SinkServiceProperties sinkServiceProperties)
        throws InvalidConfigurationException {

        // A null result means the framework config had no converter list, not that building
        // failed.
        final InternalSinkServiceProperties userSuppliedServiceProperties =
            getUserSuppliedServiceProperties(sinkFrameworkConfig, sinkServiceProperties);
        return userSuppliedServiceProperties != null
            ? userSuppliedServiceProperties
            : getInternalSinkServiceProperties(sinkServiceProperties);
    }

    private static InternalSinkServiceProperties getUserSuppliedServiceProperties(
        SinkFrameworkConfig sinkFrameworkConfig,
        SinkHandler.SinkServiceProperties sinkServiceProperties)
        throws InvalidConfigurationException {

        // sinkFrameworkConfig is dereferenced without a null check, so callers must pass a
        // non-null config.
        final List<PayloadConverterConfiguration> userSuppliedPayloadConverters = sinkFrameworkConfig.getPayloadConverters();
        InternalSinkServiceProperties userSuppliedServiceProperties = null;

        // Only a null list skips this path. An empty but non-null list still builds a properties
        // object with no converters, and that object takes precedence over the handler-supplied
        // properties in build.
        if (userSuppliedPayloadConverters != null) {
            final SinkHandler.SinkServiceProperties.Builder builderWithUserSuppliedConfigs =
                DiffusionGatewayFramework.newSinkServicePropertiesBuilder();
            // Converters are added to the builder in the order the configuration lists them.
            for (PayloadConverterConfiguration userSuppliedPayloadConverter : userSuppliedPayloadConverters) {
                builderWithUserSuppliedConfigs
                    .payloadConverter(
                        userSuppliedPayloadConverter.getName(),
                        userSuppliedPayloadConverter.getParameters());
            }
            // autoSubscribe is the only setting copied from the handler-supplied properties.
            // Everything else comes from the user configuration or the builder defaults.
            if (sinkServiceProperties != null) {
                builderWithUserSuppliedConfigs.autoSubscribe(sinkServiceProperties.autoSubscribe());
            }
            // The cast relies on the framework builder producing InternalSinkServiceProperties,
            // and it fails with ClassCastException otherwise.
            userSuppliedServiceProperties = (InternalSinkServiceProperties) builderWithUserSuppliedConfigs.build();
        }
        return userSuppliedServiceProperties;
    }

    private static InternalSinkServiceProperties getInternalSinkServiceProperties(
        SinkHandler.SinkServiceProperties sinkServiceProperties)
        throws InvalidConfigurationException {

        // With neither user converters nor handler properties, the service gets a default-built
        // properties object.
        if (sinkServiceProperties == null) {
            return (InternalSinkServiceProperties) DiffusionGatewayFramework.newSinkServicePropertiesBuilder().build();
        }
        // A handler-supplied implementation that is not InternalSinkServiceProperties fails here
        // with ClassCastException.
        return (InternalSinkServiceProperties)sinkServiceProperties;
    }
}
