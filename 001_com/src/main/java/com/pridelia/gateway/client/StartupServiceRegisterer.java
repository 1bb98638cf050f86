package com.pridelia.gateway.client;

import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Registers any startup services with the {@link Gateway.ServiceRequestStream}.
 */
@ThreadSafe
public interface StartupServiceRegisterer {

    /**
     * Registers any services specified in the configuration on request stream provided.
     *
     * @param serviceRequestStream the instance of {@link Gateway.ServiceRequestStream} to be used to register
     * with.
     * @param gateway the instance of {@link Gateway}.
     * @param serviceTypes the current list of {@link Gateway.ServiceType}s
     * @return a {@link CompletableFuture} which completes when configuration registration is complete.
     */
    CompletableFuture<?> register(
        Gateway.ServiceRequestStream serviceRequestStream,
        Gateway gateway,
        List<Gateway.ServiceType> serviceTypes);

    /**
     * Returns the final configuration. In case of dynamic configuration sets it to the passed in configuration and
     * returns it back. In case of static configuration it returns the local configuration files content.
     *
     * @param remoteConfiguration remote configuration that the implementation may freely choose to use or not.
     * @return the final configuration
     */
    String getFinalConfiguration(String remoteConfiguration);

}
