package com.pridelia.gateway.services;

import com.pridelia.gateway.config.ServiceCoreConfig;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.util.concurrent.CompletableFuture;

/**
 * Contains methods to add, update, remove generic gateway service.
 */
public interface FrameworkServiceHandler<T extends ServiceCoreConfig> {

    /**
     * Add a new service with the given name and core configuration.
     *
     * @param serviceName service name.
     * @param serviceType service type
     * @param config service config
     * @return {@link FrameworkService}.
     */
    FrameworkService add(
        String serviceName,
        String serviceType,
        T config);

    /**
     * Updates the core config of the service
     *
     * @param serviceName service name
     * @param serviceType service type
     * @param coreConfig updated core config
     * @return {@link CompletableFuture} of {@link FrameworkService}
     */
    CompletableFuture<FrameworkService> update(
        String serviceName,
        String serviceType,
        String coreConfig)
        throws InvalidConfigurationException;

    /**
     * Removes service
     *
     * @return CF
     */
    CompletableFuture<?> remove(String serviceName);

    /**
     * Validates and gets config.
     *
     * @return Service core configuration.
     * @throws InvalidConfigurationException if config is invalid.
     */
    T validateAndGet(String serviceName, String coreConfig) throws InvalidConfigurationException;

    /**
     * Validates and gets config for adding new service.
     *
     * @return Service core configuration.
     * @throws InvalidConfigurationException if config is invalid.
     */
    T validateForAddAndGet(String serviceName, String coreConfig) throws InvalidConfigurationException;
}
