/*
 * Turns a service definition's raw parameter map into a LocalToLocalConfig. A config whose mapping
 * function is exactly the default identity mapping is rejected, because here the target path must
 * differ from the source. The provider holds only the ObjectMapper given at construction.
 */
package com.pridelia.gateway.adapter.diffusion.config;

import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * Provider for {@link LocalToLocalConfig}'s.
 */
@Immutable
public final class LocalToLocalConfigProvider implements ServiceConfigurationProvider<LocalToLocalConfig> {

    private final ObjectMapper objectMapper;

    /**
     * Constructor.
     *
     * @param objectMapper The object mapper to use to convert the service definition
     */
    public LocalToLocalConfigProvider(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public LocalToLocalConfig getValidatedConfig(
        final ServiceDefinition serviceDefinition) throws InvalidConfigurationException {

        // If Jackson cannot bind the parameters, convertValue throws IllegalArgumentException here
        // rather than InvalidConfigurationException.
        final LocalToLocalConfig localToLocalConfig = objectMapper
            .convertValue(serviceDefinition.getParameters(), LocalToLocalConfig.class);

        // The equals call is made on the constant, so a null mapping function passes this check
        // instead of throwing. Only the exact default string is rejected.
        if (ServiceConfiguration.DEFAULT_TOPIC_MAPPING_FUNCTION_VALUE
            .equals(localToLocalConfig.getTopicMappingFunction())) {
            // The error map is keyed by the property name, in the same shape
            // RemoteServerBoundConfigProvider uses for its field errors.
            throw new InvalidConfigurationException(
                serviceDefinition.getServiceName(),
                Collections.singletonMap(ServiceConfiguration.TOPIC_MAPPING_FUNCTION_PROPERTY,
                    "'" + ServiceConfiguration.DEFAULT_TOPIC_MAPPING_FUNCTION_VALUE + "' is set for this property. " +
                        "For this service type, the mapping function should not create the " +
                        "target topic path to be the same as the source topic path")
            );
        } else {
            return localToLocalConfig;
        }
    }
}
