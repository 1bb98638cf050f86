package com.pridelia.gateway.adapter.rest.invoker;

import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

/**
 * This interface is used to map a {@link ServiceDefinition} to a {@link RestInvokerDefinition}.
 */
@FunctionalInterface
public interface ServiceToRestInvokerDefinitionMapper {

    /**
     * Map a {@code ServiceDefinition} to a {@link RestInvokerDefinition}.
     *
     * @param serviceDefinition the service to convert
     * @return the invoker definition
     * @throws InvalidConfigurationException if the service configuration is not valid
     */
    RestInvokerDefinition apply(ServiceDefinition serviceDefinition) throws InvalidConfigurationException;
}
