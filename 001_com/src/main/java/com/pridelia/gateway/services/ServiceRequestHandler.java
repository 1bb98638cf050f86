package com.pridelia.gateway.services;

import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.util.concurrent.CompletableFuture;

/**
 * Handles services related operations invoked through operations handlers.
 *
 */
public interface ServiceRequestHandler {
    /**
     * Adds a service
     * @param serviceName name of the service
     * @param description description for the service
     * @param configuration configuration for the service
     * @return instance of the added service
     * @throws GatewayServiceException thrown in case service add fails
     * @throws InvalidConfigurationException thrown in case of validation failures against service configuration
     */
    FrameworkService addService(String serviceName, String description, String configuration)
        throws GatewayServiceException,
        InvalidConfigurationException;

    /**
     * Updates a service
     * @param serviceName name of the service
     * @param description description for the service
     * @param configuration configuration for the service
     * @return instance of the updated service
     * @throws GatewayServiceException thrown in case service update fails
     * @throws InvalidConfigurationException thrown in case of validation failures against service configuration
     */
    CompletableFuture<FrameworkService> updateService(String serviceName, String description, String configuration)
        throws GatewayServiceException,
        InvalidConfigurationException;

    /**
     * Removes a service
     * @param serviceName name of the service
     * @return completable future which completes when the service is removed from the register
     * @throws GatewayServiceException in case of removal failures
     */
    CompletableFuture<?> removeService(String serviceName) throws GatewayServiceException;
}
