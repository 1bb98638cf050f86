package com.pridelia.gateway.framework;

import java.util.concurrent.CompletableFuture;

/**
 * A running gateway framework, returned by
 * {@link DiffusionGatewayFramework#start(GatewayApplication)}.
 */
public interface GatewayFramework {

    /**
     * Stops the services and the application, and closes the Diffusion session.
     *
     * @return future, completed when the framework has shut down
     */
    CompletableFuture<?> shutdown();
}
