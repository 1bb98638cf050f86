package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.concurrent.CompletableFuture;

/**
 * Registers queue event handlers with the server.
 */
public interface QueueEventHandlerRegistration {

    /**
     * @param handler the handler
     * @return the registration, once the server has accepted it
     */
    CompletableFuture<Registration> registerQueueEventHandler(ClientControl.QueueEventStream handler);

    /**
     * @param handler the handler
     */
    void registerQueueEventHandler(ClientControl.QueueEventHandler handler);
}
