package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.Messaging;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Registers request handlers for message paths with the server.
 */
public interface RequestReceiverRegistration {

    /**
     * @param <T> the request type
     * @param <R> the response type
     * @param path the message path
     * @param requestType the request type
     * @param responseType the response type
     * @param requestHandler the handler
     * @param sessionFilter the session properties sent with each request
     * @return the registration, once the server has accepted it
     */
    <T, R> CompletableFuture<Registration> registerRequestReceiver(
        String path,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        Messaging.RequestHandler<T, R> requestHandler,
        List<String> sessionFilter);
}
