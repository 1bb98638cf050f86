package com.dortaria.diffusion.client.internal.streams;

import com.dortaria.diffusion.client.features.Messaging;

/**
 * The request streams of a session, one for each message path.
 */
public interface RequestStreamRegistry {

    /**
     * A registered stream with its request and response types.
     *
     * @param <T> the request type
     * @param <R> the response type
     */
    interface Entry<T, R> {
        /**
         * @return the request type
         */
        Class<? extends T> getRequestType();

        /**
         * @return the response type
         */
        Class<? super R> getResponseType();

        /**
         * @return the stream
         */
        Messaging.RequestStream<T, R> getStream();
    }

    /**
     * Set the stream for a path.
     *
     * @param <T> the request type
     * @param <R> the response type
     * @param path the path
     * @param requestType the request type
     * @param responseType the response type
     * @param stream the stream
     * @return the stream replaced, or null
     */
    <T, R> Messaging.RequestStream<?, ?> add(
        String path,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        Messaging.RequestStream<T, R> stream);

    /**
     * Remove the stream for a path; it is closed.
     *
     * @param path the path
     * @return the stream removed, or null
     */
    Messaging.RequestStream<?, ?> remove(String path);

    /**
     * @param path the path
     * @return the entry for the path, or null
     */
    Entry<?, ?> get(String path);

    /**
     * Remove and close every stream.
     */
    void discardAll();
}
