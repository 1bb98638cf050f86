package com.pridelia.gateway.client.publisher;

/**
 * A functional interface of publish functions
 */
@FunctionalInterface
public interface PublishFunction {

    /**
     * Publishes updates to the Diffusion server
     */
    void publish();
}
