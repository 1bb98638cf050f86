package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;

/**
 * Interface to the internal API for a {@link Session}.
 */
public interface InternalSession extends ServiceWiring {

    /**
     * Returns the session identifier for this session.
     *
     * @return the session identifier
     */
    InternalSessionId getSessionId();

    /**
     * Returns the protocol version for this session.
     *
     * @return the protocol version
     */
    ProtocolVersion getProtocolVersion();

    /**
     * Returns the principal associated with the session, if any.
     *
     * @return principal associated with the session, if any.
     */
    String getPrincipal();

    /**
     * Sets a principal for the session being created.
     *
     * @param principal the new value
     */
    void setPrincipal(String principal);

    /**
     * @return the session state
     */
    Session.State getState();

    /**
     * Connect the session. This method returns immediately and the connection
     * proceeds in a background thread.
     *
     * @param protocolVersion the specified protocol version
     * @param connectionType the connection type
     * @param connectionUri the server URL
     * @param credentials the credentials, if any
     * @param sessionProperties properties that are to be taken account of during the permission check phase
     *                          of session establishment against the credentials specified.
     * @param reconnectionUri the URI to use when reconnecting
     */
    void connect(
        ProtocolVersion protocolVersion,
        InternalConnectionType connectionType,
        String connectionUri,
        Credentials credentials,
        Map<String, String> sessionProperties,
        String reconnectionUri);

    /**
     * Connect the session with asserted connection initiation. This method also returns immediately
     * and the connection proceeds in a background thread.
     *
     * @param networkChannel already open channel
     * @param protocolVersion the specified protocol version
     * @param connectionType the connection type
     * @param connectionUri the server URL
     * @param credentials the credentials, if any
     * @param sessionProperties session properties known when the connection is established
     * @param reconnectionUri the URI to allow reconnecting to the session if this connection is lost. Should be the
     * URI of this server, or a different server in a cluster.
     */
    void connectReverse(
        NetworkChannel networkChannel,
        ProtocolVersion protocolVersion,
        InternalConnectionType connectionType,
        String connectionUri,
        Credentials credentials,
        Map<String, String> sessionProperties,
        String reconnectionUri);

    /**
     * Close the session. It's an asynchronous operation therefore it may take some time for the session
     * to be closed. Status {@link Session.State#CLOSED_BY_CLIENT} indicates that the session has been processed
     * and effectively closed.
     *
     * @return true if the session was closed by this call, false otherwise
     */
    boolean close();

    /**
     * Adds a session listener.
     *
     * @param sessionListener the listener
     */
    void addListener(InternalSessionListener sessionListener);

    /**
     * Removes a session listener.
     *
     * @param sessionListener the listener
     */
    void removeListener(InternalSessionListener sessionListener);

    /**
     * Sets the error handler for operational errors that should be reported to the session listeners.
     *
     * @param errorHandler the handler
     */
    void setErrorHandler(InternalErrorHandler errorHandler);

    /**
     * Gets the current error handler for operational errors that should be reported to the session listeners.
     *
     * @return current error handler
     */
    InternalErrorHandler getErrorHandler();

    /**
     * Registrations get their outbound server services through this locator each time they send,
     * rather than holding their own wiring.
     */
    @Override
    ServiceLocator getServiceLocator();

    /**
     * Conversations pair outbound requests with inbound replies and events by ConversationId.
     * Inbound services hand events to handlers through this set, and discarding a conversation is
     * also reported to its handler.
     */
    @Override
    ConversationSet getConversations();

    /**
     * Notifies the client of server activity.
     */
    void onSystemPing();

    /**
     * @return the properties the client proposed for a reconnection
     * session.
     */
    Map<String, String> getProposedSessionProperties();

    /**
     * Internal session listener.
     */
    public interface InternalSessionListener {
        /**
         * This is called on every state change with both the old and the new state. Session lock
         * handling relies on seeing RECOVERING_RECONNECT, CONNECTED_ACTIVE and the closed states
         * to release or keep locks.
         */
        void onSessionEvent(InternalSession session, Session.State oldState, Session.State newState);
    }

    /**
     * Internal error handler.
     */
    public interface InternalErrorHandler {
        /**
         * This receives operational errors meant for session listeners. Only one handler is held
         * at a time, and setErrorHandler replaces the current one.
         */
        void notifyError(Session.SessionError sessionError);
    }
}
