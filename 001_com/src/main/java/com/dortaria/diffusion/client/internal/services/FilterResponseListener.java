package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;

import java.util.concurrent.CompletableFuture;

/**
 * Sends requests to the sessions matching a filter and collects their responses.
 */
public interface FilterResponseListener {

    /**
     * @param <T> the request type
     * @param <R> the response type
     * @param filter the session filter
     * @param path the message path
     * @param request the request
     * @param requestType the request type
     * @param responseType the response type
     * @param callback receives each response
     * @return the number of sessions sent to, or the filter parser errors
     */
    <T, R> CompletableFuture<CountOrParserErrors> sendFilterRequest(
        String filter,
        String path,
        T request,
        Class<T> requestType,
        Class<R> responseType,
        Messaging.FilteredRequestCallback<? super R> callback);
}
