/*
 * Interface for registering service types on a service request stream at startup and for choosing
 * the final configuration from a remote one.
 */
package com.pridelia.gateway.client;

import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface StartupConfigurationRegisterer {
    CompletableFuture<?> register(
            final Gateway.ServiceRequestStream serviceRequestStream,
            final Gateway gateway,
            final List<Gateway.ServiceType> serviceTypes);

    String getFinalConfiguration(final String remoteConfiguration);
}
