package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Registers session properties listeners with the server.
 */
public interface SessionPropertiesRegistration {

    /**
     * @param properties the properties to receive
     * @param listener the listener
     * @return the registration, once the server has accepted it
     */
    @SuppressWarnings("deprecation")
    CompletableFuture<Registration> register(Set<String> properties, ClientControl.SessionPropertiesStream listener);

    /**
     * @param properties the properties to receive
     * @param listener the listener
     */
    @SuppressWarnings("deprecation")
    void register(Set<String> properties, ClientControl.SessionPropertiesListener listener);
}
