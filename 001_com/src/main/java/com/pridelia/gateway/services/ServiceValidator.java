package com.pridelia.gateway.services;

import com.pridelia.gateway.config.ServiceCoreConfig;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

/**
 * The interface for concrete implementations of validation rules for service registration and lifecycle operations.
 *
 * @param <T> a specific implementation of {@link ServiceCoreConfig}
 */
public interface ServiceValidator<T extends ServiceCoreConfig> {

    /**
     * Ensures that the provided service name has not already been used as a name for a registered service. It also
     * validates the provided source service configuration against the provided source service schema and deserializes
     * the same.
     *
     * @param serviceName            the name of the registered service
     * @param sourceServiceConfig    the source service configuration (JSON content)
     * @param sourceServiceSchemaStr the JSON schema for the source service (JSON content)
     * @return the deserialized value of {@code T} that represents the same JSON content as the provided source service
     * configuration
     * @throws InvalidConfigurationException if the provided service name was already used for the name of a registered
     *                                       service OR if the provided source service configuration does not comply
     *                                       with the provided source service schema
     */
    T validateForAdd(final String serviceName, final String sourceServiceConfig, final String sourceServiceSchemaStr)
            throws InvalidConfigurationException;

    /**
     * Validates the provided service configuration against the provided service schema and deserializes the same.
     *
     * @param serviceName         the name of the registered service
     * @param serviceConfig       the service configuration (JSON content),
     * @param serviceSchemaStr    the JSON schema for the service (JSON content)
     * @return the deserialized value of <T> that represents the same JSON content as the provided source service
     * configuration
     * @throws InvalidConfigurationException if the provided source service configuration does not comply with the
     *                                       provided source service schema
     */
    T validate(final String serviceName, final String serviceConfig, final String serviceSchemaStr)
            throws InvalidConfigurationException;
}
