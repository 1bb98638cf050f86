package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionId;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session message operations.
 */
public interface Messaging extends Feature {

    /**
     * Send a message to a request stream at the specified path.
     *
     * @param path the path of the request stream
     * @param message the request message
     * @param messageType the request message type
     * @param responseType the response message type
     * @param <T> the request message type
     * @param <R> the response message type
     * @return a CompletableFuture for the request
     */
    <T,R> CompletableFuture<R> sendRequest(
        String path,
        T message,
        Class<T> messageType,
        Class<R> responseType);

    /**
     * Register a request stream at a path on the session.
     *
     * @param path the request stream path
     * @param requestType the request type
     * @param responseType the response type
     * @param requestStream the request stream
     * @param <T> the request type
     * @param <R> the response type
     * @return the previous request stream, if one was installed
     */
    <T,R> RequestStream<?,?> setRequestStream(
        String path,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        RequestStream<T,R> requestStream);

    /**
     * Remove a request stream at a path from this session.
     *
     * @param path the path of the request stream
     * @return the previous request stream
     */
    RequestStream<?,?> removeRequestStream(
        String path);

    /**
     * Send a routed request to a request stream at the specified path.
     *
     * @param sessionId the session id of the remote request stream
     * @param path the path of the request stream
     * @param message the request message
     * @param messageType the request message type
     * @param responseType the response message type
     * @param <T> the request message type
     * @param <R> the response message type
     * @return a {@link CompletableFuture} for the request
     */
    <T,R> CompletableFuture<R> sendRequest(
        SessionId sessionId,
        String path,
        T message,
        Class<T> messageType,
        Class<R> responseType);

    /**
     * Register a request handler on the session.
     * <p>
     * If propertyNames are set, invocations of onRequest will include the values of the session properties in
     * {@link RequestHandler.RequestContext#getSessionProperties()}.
     *
     * @param path the path to handle
     * @param inClass the request type
     * @param outClass the response type
     * @param handler the message handler
     * @param propertyNames the optional session property names
     * @param <T> the request type
     * @param <R> the response type
     * @return a CompletableFuture for the registration
     */
    <T,R> CompletableFuture<Registration> addRequestHandler(
        String path,
        Class<? extends T> inClass,
        Class<? super R> outClass,
        RequestHandler<T,R> handler,
        String ... propertyNames);

    /**
     * Send a request to all sessions matching a filter.
     * <p>
     * Responses are passed to the callback. The value of the future contains the number of requests that were sent.
     *
     * @param filter the filter selecting the sessions to send to
     * @param path the path to request
     * @param request the request message
     * @param requestType the type of request
     * @param responseType the type of the response
     * @param callback the callback
     * @param <T> the request type
     * @param <R> the response type
     * @return a {@link CompletableFuture} of the number of requests sent
     */
    <T,R> CompletableFuture<Integer> sendRequestToFilter(
            String filter,
            String path,
            T request,
            Class<T> requestType,
            Class<R> responseType,
            FilteredRequestCallback<? super R> callback);

    // ---------------------------
    // Request stream interfaces
    // ---------------------------

    /**
     * Interface to receive request messages and send responses at a specific path.
     *
     * @param <T> the request message type
     * @param <R> the response message type
     */
    interface RequestStream<T,R> extends Stream {

        /**
         * Called for requests that have been routed to this stream.
         * <p>
         * To send a response the user must call {@link Responder#respond(Object)} or
         * {@link Responder#reject(String)}.
         *
         * @param path the path of the request
         * @param request the request message
         * @param responder an asynchronous responder used to respond to the request
         */
        void onRequest(String path, T request, Responder<R> responder);

        /**
         * Interface to send the response or rejection to a request.
         *
         * @param <R> the response message type
         */
        public interface Responder<R> {

            /**
             * Send a response.
             *
             * @param response the response message
             */
            void respond(R response);

            /**
             * Sends a rejection message in response to a request.
             *
             * @param rejectMessage the rejection message
             */
            void reject(String rejectMessage);
        }
    }

    // ------------------
    // Request handler interfaces.
    // ------------------

    /**
     * Interface to receive request messages and send responses.
     *
     * @param <T> the request message type
     * @param <R> the response message type
     */
    public interface RequestHandler<T,R> extends Stream {

        /**
         * Called for requests received by the handler.
         * <p>
         * To send a response the user must call {@link Responder#respond(Object)} or
         * {@link Responder#reject(String)}.
         *
         * @param request the request
         * @param context the request context
         * @param responder an asynchronous responder used to respond to the request
         */
        void onRequest(T request, RequestContext context, Responder<R> responder);

        /**
         * Interface to send the response or rejection to a request.
         *
         * @param <R> the response message type
         */
        public interface Responder<R> {

            /**
             * Send a response.
             *
             * @param response the response message
             */
            void respond(R response);

            /**
             * Sends a rejection message in response to a request.
             *
             * @param rejectMessage the rejection message
             */
            void reject(String rejectMessage);

        }

        /**
         * Contextual information for a request.
         */
        public interface RequestContext {

            /**
             * @return the session id of the requesting session
             */
            SessionId getSessionId();

            /**
             * @return the path the request came in on
             */
            String getPath();

            /**
             * Returns the requested session properties of the requesting session.
             *
             * @return the map of property names and values
             */
            Map<String, String> getSessionProperties();
        }
    }

    /**
     * Callback used to receive the responses to a filtered request message.
     *
     * @param <R> the response message type
     */
    public interface FilteredRequestCallback<R> {

        /**
         * Called when a response is received.
         *
         * @param sessionId the session id of the responder
         * @param response the response message
         */
        void onResponse(SessionId sessionId, R response);

        /**
         * Called when an error occurs while handling a response.
         *
         * @param sessionId the session id of the responder
         * @param throwable the exception
         */
        void onResponseError(SessionId sessionId, Throwable throwable);

        /**
         * Default implementation of {@link FilteredRequestCallback} that logs all notifications
         * to a logger.
         */
        class Default<R> extends Stream.Default implements FilteredRequestCallback<R> {
            /**
             * Logger keyed to this nested Default class, shared by every instance and subclass.
             */
            private static final Logger LOG = LoggerFactory.getLogger(FilteredRequestCallback.Default.class);

            /**
             * {@inheritDoc}
             */
            @Override
            public void onResponse(SessionId sessionId, R response) {
                // A successful response is routine, so it is logged only at debug level.
                LOG.debug("Response received: {} from session {}", response, sessionId);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onResponseError(SessionId sessionId, Throwable throwable) {
                // The throwable is passed as the final argument with no placeholder, so SLF4J logs
                // its stack trace instead of formatting it into the message.
                LOG.warn("Error on response from session {}", sessionId, throwable);
            }

        }
    }


}
