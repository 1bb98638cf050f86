package com.pridelia.gateway.adapter.diffusion.config;

import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

/**
 * Class to get a {@link ServiceConfiguration} and to perform the validation.
 */
public interface ServiceConfigurationProvider<T extends ServiceConfiguration> {

    /**
     * Get the {@link ServiceConfiguration} from the supplied {@link ServiceDefinition}, performing
     * validation on it.
     *
     * @param serviceDefinition the {@link ServiceDefinition} to get the {@link ServiceConfiguration}
     *                          from.
     * @return the resulting {@link ServiceConfiguration}.
     * @throws InvalidConfigurationException if the {@link ServiceDefinition} was malformed or otherwise invalid
     *                                       resulting in a {@link ServiceConfiguration}.
     */
    T getValidatedConfig(final ServiceDefinition serviceDefinition) throws InvalidConfigurationException;
}
