package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Client control registration.
 *
 */
public interface SessionEventRegistration {

    /**
     * Registers a session properties stream.
     *
     * @param handler - the session properties handler
     * @param keys - the set of properties to listen out for
     * @return - A CompletableFuture which will be ready with the registration
     */
    CompletableFuture<Registration> registerSessionPropertiesStream(
            ClientControl.SessionPropertiesStream handler,
            Set<String> keys);

    /**
     * Registers a session events stream.
     *
     * @param handler
     *            the session event handler
     * @param parameters
     *            the parameters to filter session events
     * @return registration a future which will be set with the
     *         registration if the registration succeeds.
     */
    CompletableFuture<Registration> registerSessionEventStream(
            ClientControl.SessionEventStream handler,
            ClientControl.SessionEventParameters parameters);

}
