package com.pridelia.gateway.adapter.rest.application.impl;

import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.SharedConfig;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Reads the {@link ApplicationConfig} of a service and of the shared configuration it refers to.
 */
@Immutable
public final class ApplicationConfigReader {

    /**
     * Only static methods; no instances.
     */
    private ApplicationConfigReader() {
    }

    /**
     * Reads the configuration of a service.
     *
     * @param objectMapper the object mapper
     * @param serviceDefinition the service
     * @return the configuration, never null
     * @throws InvalidConfigurationException if the parameters do not fit the configuration
     */
    public static ApplicationConfig readService(ObjectMapper objectMapper, ServiceDefinition serviceDefinition)
        throws InvalidConfigurationException {
        // Never null: read turns null parameters into an empty map first.
        return read(objectMapper, serviceDefinition, serviceDefinition.getParameters());
    }

    /**
     * Reads the shared configuration a service refers to.
     *
     * @param objectMapper the object mapper
     * @param serviceDefinition the service
     * @return the shared configuration, or null if the service refers to none
     * @throws InvalidConfigurationException if the parameters do not fit the configuration
     */
    public static ApplicationConfig readShared(ObjectMapper objectMapper, ServiceDefinition serviceDefinition)
        throws InvalidConfigurationException {
        final SharedConfig sharedConfig = serviceDefinition.getSharedConfig();
        // Null, not an empty config, when no shared config is referred to, so callers can tell the
        // two apart.
        return sharedConfig == null ? null : read(objectMapper, serviceDefinition, sharedConfig.getParameters());
    }

    private static ApplicationConfig read(
        ObjectMapper objectMapper,
        ServiceDefinition serviceDefinition,
        Map<String, Object> parameters) throws InvalidConfigurationException {
        try {
            // Jackson's convertValue returns null for null input, so null parameters become an
            // empty map and give a config of defaults.
            return objectMapper.convertValue(
                parameters == null ? Collections.emptyMap() : parameters,
                ApplicationConfig.class);
        }
        catch (IllegalArgumentException ex) {
            // convertValue reports mapping errors as IllegalArgumentException; the service name is
            // added and the cause kept.
            throw new InvalidConfigurationException(
                "Invalid configuration for service '" + serviceDefinition.getServiceName() + "': "
                    + ex.getMessage(),
                ex);
        }
    }
}
