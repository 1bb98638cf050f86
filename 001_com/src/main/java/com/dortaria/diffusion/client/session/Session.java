package com.dortaria.diffusion.client.session;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client session with the server, identified by a session ID and described
 * by its {@link SessionAttributes session attributes}.
 * 
 * <P> Changes of the session state are reported to the application via
 * {@link Session.Listener session listeners}, which can be set when using the
 * session factory or registered later on.
 *
 * @see SessionFactory session factory
 * @see SessionAttributes session attributes
 * @see Session.Listener session listener
 */
public interface Session extends AutoCloseable {
	
	/**
	 * A scope, when a lock is also released.
	 * 
	 * @see #lock(String, SessionLockScope)
	 */
    enum SessionLockScope {
        /**
         * Indicates that lock is released when the connection is lost.
         */
        UNLOCK_ON_CONNECTION_LOSS,

    	/**
    	 * Indicates that the lock is released when the session is lost.
    	 */
        UNLOCK_ON_SESSION_LOSS
    }
    
    /** A list of all fixed properties */
    public static final String ALL_FIXED_PROPERTIES = "*F";
    
    /** A list of all user properties */
    public static final String ALL_USER_PROPERTIES = "*U";
    
    /** The session id */
    public static final String SESSION_ID = "$SessionId";
    
    /** The principal */
    public static final String PRINCIPAL = "$Principal";
    
    /** The connector */
    public static final String CONNECTOR = "$Connector";
    
    /** The transport */
    public static final String TRANSPORT = "$Transport";
    
    /** The client type */
    public static final String CLIENT_TYPE = "$ClientType";
    
    /** The country */
    public static final String COUNTRY = "$Country";
    
    /** The language */
    public static final String LANGUAGE = "$Language";
    
    /** The server name */
    public static final String SERVER_NAME = "$ServerName";
    
    /** The client IP */
    public static final String CLIENT_IP = "$ClientIP";
    
    /** The client latitude */
    public static final String LATITUDE = "$Latitude";
    
    /** The client longitude */
    public static final String LONGITUDE = "$Longitude";
    
    /** The session start time */
    public static final String START_TIME = "$StartTime";
    
    /** Optional roles */
    public static final String ROLES = "$Roles";
    
    /** MQTT client id */
    public static final String MQTT_CLIENT_ID = "$MQTTClientId";
    
    /** Gateway type */
    public static final String GATEWAY_TYPE = "$GatewayType";
    
    /** Gateway ID */
    public static final String GATEWAY_ID = "$GatewayId";
    
    /** The environment */
    public static final String ENVIRONMENT = "$Environment";
    
    /** Principal name for anonymous sessions */
    public static final String ANONYMOUS = "";
    
    /**
     * State values for sessions.
     */
    public static enum State {
        /** The client initial state. */
        CONNECTING(false, false, false),
        
        /** The client is connected and recovery not active. */
        CONNECTED_ACTIVE(true, false, false),
        
        /** The client is reconnecting. */
        RECOVERING_RECONNECT(false, true, false),
        
        /** The client session is closed by client. */
        CLOSED_BY_CLIENT(false, false, true),
        
        /** The client session is closed by the server. */
        CLOSED_BY_SERVER(false, false, true),
        
        /** The session failed to continue. */
        CLOSED_FAILED(false, false, true),
        
        /**
         * The trailing comma before this semicolon is legal and lets constants be added above
         * without editing the previous line.
         */
        ;
        
        /**
         * Enum constants are shared by every session, so these flags are final and set only in the
         * constructor.
         */
        private final boolean thisIsConnected;
        
        private final boolean thisIsRecovering;
        
        private final boolean thisIsClosed;
        
        /**
         * Arguments are connected, recovering, closed, all booleans, so a swapped order compiles
         * silently. Each constant sets at most one flag. CONNECTING sets none, so it answers false
         * to all three queries.
         */
        private State(boolean connected, boolean recovering, boolean closed) {
            thisIsConnected = connected;
            thisIsRecovering = recovering;
            thisIsClosed = closed;
        }
        
        /**
         * Determine if the session is connected.
         * 
         * @return true if is connected; false otherwise.
         */
        public boolean isConnected() { return thisIsConnected; }
        
        /**
         * Determine if the session is recovering.
         * 
         * @return {@code true} if is recovering; {@code false} otherwise.
         */
        public boolean isRecovering() { return thisIsRecovering; }
        
        /**
         * Determine if the session is closed.
         * 
         * @return {@code true} if is closed; {@code false} otherwise.
         */
        public boolean isClosed() { return thisIsClosed; }
    }
    
    /**
     * A listener for session state <strong>changes</strong>.
     */
    public static interface Listener {
        /**
         * Called when the state of the session changes.
         * 
         * @param session the current session.
         * @param oldState the previous session state.
         * @param newState the last known session state.
         */
        void onSessionStateChanged(Session session, State oldState, State newState);
        
        /** Listener that logs state changes at debug level. */
        public static class Default implements Listener {
            /**
             * Each nested Default class gets its own logger. Listener.Default and
             * ErrorHandler.Default are distinct classes, so their log categories can be set apart.
             */
            private static final Logger LOG = LoggerFactory.getLogger(Default.class);
            
            @Override
            public void onSessionStateChanged(Session session, State oldState, State newState) {
                // Arguments fill the placeholders in order: this handler, the session, the old
                // state, then the new state. SLF4J formats the message only when debug is enabled,
                // so session and state strings are not built otherwise.
                LOG.debug("{} - Session {} state changed from {} to {}",
                    this, session, oldState, newState);
            }
        }
    }
    
    /**
     * An error handler for sessions.
     */
    public static interface ErrorHandler {
        /**
         * Called if an error occurs for the session.
         * 
         * @param session the session.
         * @param error the session error.
         */
        void onError(Session session, SessionError error);
        
        /** Handler that logs errors at error level. */
        public static class Default implements ErrorHandler {
            private static final Logger LOG = LoggerFactory.getLogger(Default.class);
            
            /**
             * Unlike the state listener, this always logs at error level, so every reported
             * session error appears unless error logging is turned off.
             */
            @Override
            public void onError(Session session, SessionError error) {
                // The error fills the third placeholder through its string form, which
                // SessionError declares to be its text.
                LOG.error("{} - An error occurred for session {}: {}",
                    this, session, error);
            }
        }
    }
    
    /**
     * An error reported for a session.
     */
    public static interface SessionError {
        /**
         * Obtain the message from the event.
         * 
         * @return the message.
         */
        String getMessage();
        
        /**
         * Object already supplies toString, so implementers are not forced to override it. The
         * declaration marks the string form as the error text that the default handler logs.
         */
        @Override
        public String toString();
    }
    
    /**
     * A named lock held by a session.
     * 
     * @see Session#lock(String, SessionLockScope) aquiring session lock
     */
    public interface SessionLock {
        /**
         * The lock name.
         * 
         * @return the name of the lock.
         */
        String getName();
        
        /**
         * The sequence id.
         * 
         * @return the sequence ID value.
         */
        long getSequence();
        
        /**
         * The owning status.
         * 
         * @return {@code true} if the lock is owned; {@code false} otherwise.
         */
        boolean isOwned();
        
        /**
         * The scope of the lock.
         * 
         * @return the lock scope
         */
        SessionLockScope getScope();

        /**
         * Request release of the lock.
         * 
         * @return the future result of the release request.
         */
        CompletableFuture<Boolean> unlock();
    }
    
    /**
     * Obtain a unique id assigned to session.
     * 
     * @return the unique id assigned to the session.
     */
    SessionId getSessionId();

    /**
     * Obtain the principal associated with this session.
     * 
     * @return the principal associated with this session.
     */
    String getPrincipal();

    /**
     * Obtain the session attributes.
     * 
     * @return the attributes.
     */
    SessionAttributes getAttributes();

    /**
     * Obtain the current state of the session.
     * 
     * @return the current state of the session.
     */
    State getState();

    /**
     * Closes the session.
     */
    @Override
    void close();

    /**
     * Returns a reference to a session feature.
     *
     * @param <T> feature type
     * @param featureClazz feature class
     * @return session feature
     * @throws IllegalArgumentException if the feature is unknown
     * @throws UnsupportedOperationException if the feature is not supported
     */
    <T extends Feature> T feature(Class<T> featureClazz)
        throws IllegalArgumentException, UnsupportedOperationException;

    /**
     * Add a state listener for the session.
     * 
     * @param listener the listener.
     */
    void addListener(Session.Listener listener);

    /**
     * Remove a state listener for the session.
     * 
     * @param listener the listener.
     */
    void removeListener(Session.Listener listener);
    
    /**
     * Attempts to acquire a named session lock.
     * 
     * @param name the name of the lock.
     * @return the future result of the operation.
     * 
     * @see #lock(String, SessionLockScope)
     */
    CompletableFuture<SessionLock> lock(String name);

    /**
     * Attempts to acquire a named session lock with the given scope.
     * 
     * @param name the name of the lock.
     * @param scope the scope for the lock.
     * 
     * @return the future result of the operation.
     * 
     * @see #lock(String)
     */
    CompletableFuture<SessionLock> lock(String name, SessionLockScope scope);
}
