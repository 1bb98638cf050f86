package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Feature that lets a session observe and control other sessions.
 */
public interface ClientControl extends Feature {

    /**
     * Registers a stream of session events.
     *
     * @param listener the stream
     * @param parameters which sessions, properties and events to receive
     * @return a future that completes with the registration
     */
    CompletableFuture<Registration> addSessionEventListener(
        SessionEventStream listener,
        SessionEventParameters parameters);

    /**
     * Registers a stream of session property events.
     *
     * @param listener the stream
     * @param requiredProperties the properties to receive
     * @return a future that completes with the registration
     */
    CompletableFuture<Registration> setSessionPropertiesListener(
        SessionPropertiesStream listener,
        String... requiredProperties);

    /**
     * Gets properties of a session.
     *
     * @param sessionId the session
     * @param requiredProperties the properties to get
     * @return a future that completes with the properties
     */
    CompletableFuture<Map<String, String>> getSessionProperties(
        SessionId sessionId,
        Collection<String> requiredProperties);

    /**
     * Gets properties of a session.
     *
     * @param sessionId the session
     * @param requiredProperties the properties to get
     * @param callback notified of the result
     * @throws SessionClosedException if the session is closed
     * @deprecated use {@link #getSessionProperties(SessionId, Collection)}
     */
    @Deprecated
    void getSessionProperties(
        SessionId sessionId,
        Collection<String> requiredProperties,
        SessionPropertiesCallback callback) throws SessionClosedException;

    /**
     * Gets properties of a session.
     *
     * @param <C> the context type
     * @param sessionId the session
     * @param requiredProperties the properties to get
     * @param context passed to the callback
     * @param callback notified of the result
     * @throws SessionClosedException if the session is closed
     * @deprecated use {@link #getSessionProperties(SessionId, Collection)}
     */
    @Deprecated
    <C> void getSessionProperties(
        SessionId sessionId,
        Collection<String> requiredProperties,
        C context,
        SessionPropertiesContextCallback<C> callback) throws SessionClosedException;

    /**
     * Sets properties of a session; a null value removes a property.
     *
     * @param sessionId the session
     * @param properties the properties to set
     * @return a future that completes with the properties that changed, with their old values
     */
    CompletableFuture<Map<String, String>> setSessionProperties(
        SessionId sessionId,
        Map<String, String> properties);

    /**
     * Sets properties of the sessions that match a filter; a null value removes a property.
     *
     * @param filter the session filter
     * @param properties the properties to set
     * @return a future that completes with the number of sessions selected
     */
    CompletableFuture<SessionFilterOperationResult> setSessionProperties(
        String filter,
        Map<String, String> properties);

    /**
     * Registers a stream of queue threshold events.
     *
     * @param handler the stream
     * @return a future that completes with the registration
     */
    CompletableFuture<Registration> setQueueEventHandler(QueueEventStream handler);

    /**
     * Registers a handler of queue threshold events.
     *
     * @param handler the handler
     * @throws SessionClosedException if the session is closed
     * @deprecated use {@link #setQueueEventHandler(QueueEventStream)}
     */
    @Deprecated
    void setQueueEventHandler(QueueEventHandler handler) throws SessionClosedException;

    /**
     * Closes a session.
     *
     * @param clientSessionId the session
     * @return a future that completes when the session is closed
     */
    CompletableFuture<?> close(SessionId clientSessionId);

    /**
     * Closes the sessions that match a filter.
     *
     * @param filter the session filter
     * @return a future that completes with the number of sessions selected
     */
    CompletableFuture<SessionFilterOperationResult> close(String filter);

    /**
     * Closes a session.
     *
     * @param clientSessionId the session
     * @param callback notified of the result
     * @throws SessionClosedException if this session is closed
     * @deprecated use {@link #close(SessionId)}
     */
    @Deprecated
    void close(SessionId clientSessionId, ClientCallback callback) throws SessionClosedException;

    /**
     * Closes a session.
     *
     * @param <C> the context type
     * @param sessionId the session
     * @param context passed to the callback
     * @param callback notified of the result
     * @throws SessionClosedException if this session is closed
     * @deprecated use {@link #close(SessionId)}
     */
    @Deprecated
    <C> void close(SessionId sessionId, C context, ClientContextCallback<C> callback)
        throws SessionClosedException;

    /**
     * Turns conflation on or off for a session.
     *
     * @param clientSessionId the session
     * @param conflate whether to conflate
     * @return a future that completes when done
     */
    CompletableFuture<?> setConflated(SessionId clientSessionId, boolean conflate);

    /**
     * Turns conflation on or off for the sessions that match a filter.
     *
     * @param filter the session filter
     * @param conflate whether to conflate
     * @return a future that completes with the number of sessions selected
     */
    CompletableFuture<SessionFilterOperationResult> setConflated(String filter, boolean conflate);

    /**
     * Turns conflation on or off for a session.
     *
     * @param sessionId the session
     * @param conflate whether to conflate
     * @param callback notified of the result
     * @deprecated use {@link #setConflated(SessionId, boolean)}
     */
    @Deprecated
    void setConflated(SessionId sessionId, boolean conflate, ClientCallback callback);

    /**
     * Turns conflation on or off for a session.
     *
     * @param <C> the context type
     * @param sessionId the session
     * @param conflate whether to conflate
     * @param context passed to the callback
     * @param callback notified of the result
     * @deprecated use {@link #setConflated(SessionId, boolean)}
     */
    @Deprecated
    <C> void setConflated(SessionId sessionId, boolean conflate, C context, ClientContextCallback<C> callback);

    /**
     * Parses a session identifier.
     *
     * @param sessionIdAsString the string form
     * @return the session identifier
     * @throws IllegalArgumentException if the string is not a session identifier
     */
    SessionId sessionIdFromString(String sessionIdAsString) throws IllegalArgumentException;

    /**
     * Changes the roles of a session.
     *
     * @param sessionId the session
     * @param rolesToRemove the roles to remove
     * @param rolesToAdd the roles to add
     * @return a future that completes when done
     * @throws IllegalArgumentException if both sets are empty or they overlap
     */
    CompletableFuture<?> changeRoles(SessionId sessionId, Set<String> rolesToRemove, Set<String> rolesToAdd)
        throws IllegalArgumentException;

    /**
     * Changes the roles of the sessions that match a filter.
     *
     * @param filter the session filter
     * @param rolesToRemove the roles to remove
     * @param rolesToAdd the roles to add
     * @return a future that completes with the number of sessions selected
     * @throws IllegalArgumentException if both sets are empty or they overlap
     */
    CompletableFuture<Integer> changeRoles(String filter, Set<String> rolesToRemove, Set<String> rolesToAdd)
        throws IllegalArgumentException;

    /**
     * The result of an operation on the sessions that match a filter.
     */
    @FunctionalInterface
    interface SessionFilterOperationResult {

        /**
         * @return the number of sessions the filter selected
         */
        int selected();
    }

    /**
     * The reasons a session closes.
     */
    enum CloseReason {
        /** The connection to the client was lost. */
        CONNECTION_LOST,
        /** An input/output error on the connection. */
        IO_EXCEPTION,
        /** The client did not respond in time. */
        CLIENT_UNRESPONSIVE,
        /** The client's message queue limit was reached. */
        MESSAGE_QUEUE_LIMIT_REACHED,
        /** The client closed the session. */
        CLOSED_BY_CLIENT,
        /** The message exceeded the size limit. */
        MESSAGE_TOO_LARGE,
        /** An internal error. */
        INTERNAL_ERROR,
        /** An invalid inbound message. */
        INVALID_INBOUND_MESSAGE,
        /** The connection was aborted. */
        ABORT,
        /** Messages were lost. */
        LOST_MESSAGES,
        /** The server is closing. */
        SERVER_CLOSING,
        /** A controlling session closed the session. */
        CLOSED_BY_CONTROLLER,
        /** The session failed over to another server. */
        FAILED_OVER
    }

    /**
     * The parameters of a session event registration.
     */
    interface SessionEventParameters {

        /**
         * @return the session filter, or null for all sessions
         */
        String filter();

        /**
         * @return the properties to receive
         */
        Set<String> properties();

        /**
         * @return only sessions started after this time are reported, or null
         */
        Instant after();

        /**
         * Builder of session event parameters.
         */
        interface Builder {

            /**
             * @param filter the session filter
             * @return this builder
             */
            Builder filter(String filter);

            /**
             * @param properties the properties to receive
             * @return this builder
             */
            Builder properties(String... properties);

            /**
             * @param time only sessions started after this time are reported
             * @return this builder
             */
            Builder after(Instant time);

            /**
             * @return the parameters
             */
            SessionEventParameters build();
        }
    }

    /**
     * Stream of session events.
     */
    interface SessionEventStream extends Stream {

        /**
         * Notifies a session event.
         *
         * @param event the event
         */
        void onSessionEvent(Event event);

        /**
         * A session event.
         */
        interface Event {

            /**
             * @return the session the event concerns
             */
            SessionId sessionId();

            /**
             * @return the kind of event
             */
            Type type();

            /**
             * @return the state of the session
             */
            State state();

            /**
             * @return whether this is the first event of the session
             */
            boolean isOpenEvent();

            /**
             * @return the session properties
             */
            Map<String, String> properties();

            /**
             * @return the properties that changed, with their old values
             */
            Map<String, String> changedProperties();

            /**
             * @return the close reason of a closed session, else null
             */
            CloseReason closeReason();

            /**
             * The kind of event.
             */
            enum Type {
                /** A change of state. */
                STATE,
                /** A change of properties. */
                PROPERTIES
            }

            /**
             * The state of a session.
             */
            enum State {
                /** Active. */
                ACTIVE,
                /** Disconnected, may reconnect. */
                DISCONNECTED,
                /** Reconnected. */
                RECONNECTED,
                /** Failed over to another server. */
                FAILED_OVER,
                /** Closed. */
                CLOSED
            }
        }
    }

    /**
     * Stream of session property events.
     */
    interface SessionPropertiesStream extends Stream {

        /**
         * Notifies a session that opened.
         *
         * @param sessionId the session
         * @param properties its properties
         */
        void onSessionOpen(SessionId sessionId, Map<String, String> properties);

        /**
         * Notifies an event of a session.
         *
         * @param sessionId the session
         * @param eventType the kind of event
         * @param properties the current properties
         * @param previousValues the old values of the changed properties
         */
        void onSessionEvent(
            SessionId sessionId,
            EventType eventType,
            Map<String, String> properties,
            Map<String, String> previousValues);

        /**
         * Notifies a session that closed.
         *
         * @param sessionId the session
         * @param properties its last properties
         * @param closeReason why it closed
         */
        void onSessionClose(SessionId sessionId, Map<String, String> properties, CloseReason closeReason);

        /**
         * The kind of session event.
         */
        enum EventType {
            /** Properties were updated. */
            UPDATED,
            /** The session reconnected. */
            RECONNECTED,
            /** The session failed over. */
            FAILED_OVER,
            /** The session disconnected. */
            DISCONNECTED
        }
    }

    /**
     * Listener of session property events, told of its registration.
     *
     * @deprecated use {@link SessionPropertiesStream}
     */
    @Deprecated
    interface SessionPropertiesListener extends SessionPropertiesStream {

        /**
         * @param registration the registration of the listener
         */
        void onRegistered(Registration registration);
    }

    /**
     * The queue policy of a session, reported with queue events.
     */
    interface MessageQueuePolicy {

        /**
         * @return whether the queue is conflated
         */
        boolean isConflated();

        /**
         * @return the upper threshold as a percentage of the queue limit
         */
        int getUpperThreshold();

        /**
         * @return the lower threshold as a percentage of the queue limit
         */
        int getLowerThreshold();
    }

    /**
     * Stream of queue threshold events.
     */
    interface QueueEventStream extends Stream {

        /**
         * @param sessionId the session
         * @param policy its queue policy
         */
        void onUpperThresholdCrossed(SessionId sessionId, MessageQueuePolicy policy);

        /**
         * @param sessionId the session
         * @param policy its queue policy
         */
        void onLowerThresholdCrossed(SessionId sessionId, MessageQueuePolicy policy);
    }

    /**
     * Handler of queue threshold events.
     *
     * @deprecated use {@link QueueEventStream}
     */
    @Deprecated
    interface QueueEventHandler {

        /**
         * @param registration the registration of the handler
         */
        void onActive(Registration registration);

        /**
         * Notifies that the handler is closed.
         */
        void onClose();

        /**
         * @param sessionId the session
         * @param policy its queue policy
         */
        void onUpperThresholdCrossed(SessionId sessionId, MessageQueuePolicy policy);

        /**
         * @param sessionId the session
         * @param policy its queue policy
         */
        void onLowerThresholdCrossed(SessionId sessionId, MessageQueuePolicy policy);
    }

    /**
     * Callback of operations on a session.
     *
     * @deprecated use the methods that return futures
     */
    @Deprecated
    interface ClientCallback extends com.dortaria.diffusion.client.features.Callback {

        /**
         * Notifies that the operation completed.
         */
        void onComplete();
    }

    /**
     * Callback of operations on a session, with a context.
     *
     * @param <C> the context type
     * @deprecated use the methods that return futures
     */
    @Deprecated
    interface ClientContextCallback<C> {

        /**
         * @param context the context
         */
        void onComplete(C context);

        /**
         * @param context the context
         */
        void onDiscard(C context);
    }

    /**
     * Callback of a session properties request.
     *
     * @deprecated use the methods that return futures
     */
    @Deprecated
    interface SessionPropertiesCallback extends Callback {

        /**
         * @param sessionId the session
         * @param properties its properties
         */
        void onReply(SessionId sessionId, Map<String, String> properties);

        /**
         * @param sessionId the session that is not known
         */
        void onUnknownSession(SessionId sessionId);
    }

    /**
     * Callback of a session properties request, with a context.
     *
     * @param <C> the context type
     * @deprecated use the methods that return futures
     */
    @Deprecated
    interface SessionPropertiesContextCallback<C> extends ContextCallback<C> {

        /**
         * @param context the context
         * @param sessionId the session
         * @param properties its properties
         */
        void onReply(C context, SessionId sessionId, Map<String, String> properties);

        /**
         * @param context the context
         * @param sessionId the session that is not known
         */
        void onUnknownSession(C context, SessionId sessionId);
    }
}
