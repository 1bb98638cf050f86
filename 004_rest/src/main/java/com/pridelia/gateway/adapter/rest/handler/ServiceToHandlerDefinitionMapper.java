package com.pridelia.gateway.adapter.rest.handler;

import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

/**
 * This interface is used to map a {@link ServiceDefinition} to a {@link HandlerDefinition}
 * @see HandlerDefinition
 *
 */
@FunctionalInterface
public interface ServiceToHandlerDefinitionMapper {

    /**
     * Map {@code ServiceDefinition} to a {@link HandlerDefinition}
     *
     * @param serviceDefinition The service to convert
     * @return The converted handler definition
     * @throws InvalidConfigurationException if there is an error converting
     */
    HandlerDefinition apply(ServiceDefinition serviceDefinition) throws InvalidConfigurationException;

}
