package com.dortaria.diffusion.client.session;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.session.retry.RetryStrategy;
import com.dortaria.diffusion.client.types.Credentials;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;

/**
 * The factory where properties for a client session to connect to the server
 * are set.
 *
 * <P> This follows a simple builder style to set all properties before
 * opening a session.
 * 
 * @see Session next: client side session (result of a new session)
 * @see SessionAttributes next: session attributes
 * @see Credentials next: credentials to authenticate the connection
 */
public interface SessionFactory {
	
	/**
	 * The listener called when the state of the session changes.
	 * 
	 * @param listener the listener for session state changes.
	 * @return {@code this} for call chaining.
	 */
	SessionFactory listener(Session.Listener listener);
	
	/**
	 * The handler called when an error occurs for the session.
	 * 
	 * @param valueListener the handler for session errors.
	 * @return {@code this} for call chaining.
	 */
	SessionFactory errorHandler(Session.ErrorHandler valueListener);

	/**
	 * The principal identifying the client to the server.
	 * 
	 * @param principal the principal.
	 * @return {@code this} for call chaining.
	 */
	SessionFactory principal(String principal);
	
	/**
	 * Clear previously set {@link Credentials credentials}.
	 * 
	 * @return {@code this} for call chaining.
	 */
	SessionFactory noCredentials();
	
	/**
	 * The credentials associated with the principal when a session is created.
	 * 
	 * @param credentials the credentials.
	 * @return {@code this} for call chaining.
	 */
	SessionFactory credentials(Credentials credentials);

	/**
	 * The credentials associated with the principal as a textual password.
	 * 
	 * @param password password.
	 * @return {@code this} for call chaining.
	 */
	SessionFactory password(String password);
	
	/**
	 * Custom credentials associated with the principal, as a byte array.
	 * 
	 * @param credentials custom credentials.
	 * 
	 * @return {@code this} for call chaining.
	 */
	SessionFactory customCredentials(byte[] credentials);
	
	/**
	 * The connection timeout, in milliseconds.
	 * 
	 * @param timeout the connection timeout, in milliseconds.
	 * @return {@code this} for call chaining.
	 * @throws IllegalArgumentException for invalid connection timeout.
	 */
	SessionFactory connectionTimeout(int timeout) throws IllegalArgumentException;
	
	/**
	 * Disable reconnection if the connection to the server is lost.
	 * 
	 * @return {@code this} for call chaining.
	 */
	SessionFactory noReconnection();

	/**
	 * The retry strategy to use for the initial connection attempt.
	 * 
	 * @param strategy the initial retry strategy.
	 * @return {@code this} for call chaining.
	 */	
	SessionFactory initialRetryStrategy(RetryStrategy strategy);

	/**
	 * The reconnection strategy to use if the connection to the server is lost.
	 * 
	 * @param strategy the {@link ReconnectionStrategy strategy} to use to
	 * reconnect.
	 * 
	 * @return {@code this} for call chaining.
	 */
	SessionFactory reconnectionStrategy(ReconnectionStrategy strategy);
	
	/**
	 * The reconnection timeout, in milliseconds.
	 * 
	 * @param timeout the reconnection timeout, in milliseconds.
	 * @return {@code this} for call chaining.
	 * @throws IllegalArgumentException for invalid reconnection timeout.
	 */
	SessionFactory reconnectionTimeout(int timeout) throws IllegalArgumentException;
	
	/**
	 * The suggested I/O input buffer size, in bytes.
	 * 
	 * @param buffer the suggested I/O input buffer size, in bytes.
	 * @return {@code this} for call chaining.
	 * @throws IllegalArgumentException for invalid size.
	 */
	SessionFactory inputBufferSize(int buffer) throws IllegalArgumentException;
	
	/**
	 * Set the suggested I/O output buffer size.
	 * 
	 * @param buffer the suggested I/O output buffer size, in bytes.
	 * @return session build so method chaining can be used.
	 * @throws IllegalArgumentException if parameter value is invalid.
	 */
	SessionFactory outputBufferSize(int buffer) throws IllegalArgumentException;

	/**
	 * The local socket address from which to connect.
	 * 
	 * @param localAddress local address used to connect.
	 * 
	 * @return session build so method chaining can be used.
	 */
	SessionFactory localSocketAddress(SocketAddress localAddress);
	
	/**
	 * The SSL context to use for a secure connection.
	 * 
	 * @param sslContext the SSL context to use for a secure connection.
	 * @return {@code this} for call chaining.
	 */
	SessionFactory sslContext(SSLContext sslContext);
	
	/**
	 * The maximum size of a message sent between server and client.
	 * 
	 * @param size the maximum size of a message sent between server and client.
	 * @return {@code this} for call chaining.
	 * @throws IllegalArgumentException if value is out of range.
	 */
	SessionFactory maximumMessageSize(int size) throws IllegalArgumentException;
	
	/**
	 * The maximum period after which a write request should time out.
	 * 
	 * @param writeTimeoutInMilliseconds maximum period after which a write request
	 * 			should time out, in millisecond units.
	 * @return {@code this} for call chaining.
	 * @throws IllegalArgumentException if value is out of range.
	 */
	SessionFactory writeTimeout(int writeTimeoutInMilliseconds) throws IllegalArgumentException;
	
	/**
	 * The host and port to use to connect indirectly through an HTTP proxy.
	 * 
	 * @param host host (name) of the host where the HTTP proxy server runs.
	 * @param port port number on which the HTTP proxy server listens on.
	 * 
	 * @return {@code this} for call chaining.
	 * @throws IllegalArgumentException if port is invalid or host has incorrect format.
	 */
	SessionFactory httpProxy(String host, int port) throws IllegalArgumentException;
	
	/**
	 * The host and port to use to connect indirectly through an HTTP proxy,
	 * and the type of authentication to be sent to the proxy.
	 * 
	 * @param host host (name) of the host where the HTTP proxy server runs.
	 * @param port port number on which the HTTP proxy server listens on.
	 * @param auth specified authentication to be sent to the proxy.
	 * 
	 * @return {@code this} for call chaining.
	 * @throws IllegalArgumentException if parameters are invalid.
	 */
	SessionFactory httpProxy(String host, int port, HTTPProxyAuthentication auth) throws IllegalArgumentException;
	
	/**
	 * Set the host of the server to create session for.
	 * 
	 * @param host the host name or IP address as a string, for connecting on.
	 * @return {@code this} for call chaining.
	 * @throws IllegalArgumentException if host name string has invalid format.
	 */
	SessionFactory serverHost(String host) throws IllegalArgumentException;
	
	/**
	 * The port number to use to connect to the Diffusion server.
	 * 
	 * @param port port number to use to connect to the Diffusion server.
	 * @return session factory for method chaining.
	 * @throws IllegalArgumentException if invalid port number is used.
	 */
	SessionFactory serverPort(int port) throws IllegalArgumentException;
	
	/**
	 * A list of desired transport mechanisms, in order of preference.
	 * 
	 * @param transports preference list.
	 * @return {@code this} for call chaining.
	 * @throws IllegalArgumentException if invalid list of transports is used.
	 */
	SessionFactory transports(SessionAttributes.Transport...transports) throws IllegalArgumentException;

	/**
     * Update secure transport settings.
     * 
     * @param secureTransportFlag set to {@code true} to only use secure
     *            transports.
     * @return {@code this} for call chaining.
     */
    SessionFactory secureTransport(boolean secureTransportFlag);
	
    /**
     * The path on the HTTP server to request.
     * 
     * @param path the request path.
     * @return {@code this} for call chaining.
     * @throws IllegalArgumentException for an invalid path.
     */
    SessionFactory requestPath(String path) throws IllegalArgumentException;
	
	/**
	 * Set the number of events worth of history to retain to enable the
	 * session to recover lost response messages.
	 * 
	 * @param size number of events worth of history to retain.
	 * @return session build so method chaining can be used.
	 * @throws IllegalArgumentException if given number of events is invalid.
	 */
	SessionFactory recoveryBufferSize(int size) throws IllegalArgumentException;
	
	/**
	 * If the size of the outbound queue breached this value, disconnect the client.
	 * 
	 * @param size the maximum size of the outbound queue.
	 * @return session build so method chaining can be used.
	 * @throws IllegalArgumentException if given size is invalid.
	 */
	SessionFactory maximumQueueSize(int size) throws IllegalArgumentException;

	/**
     * Set a single user property for the session.
	 *
	 * @param key property name.
	 * @param value property value.
	 * @return {@code this} for call chaining.
	 */
	public SessionFactory property(String key, String value);

	/**
     * Set several user properties for the session at once.
     *
	 * @param newProperties the properties to set.
	 * @return {@code this} for call chaining.
	 */
	public SessionFactory properties(Map<String, String> newProperties);

	/**
	 * Asynchronous variant of {@link #open(String)}.
	 * 
	 * @param location the location of the server.
	 * @return a future that results in the new session when completed
	 *         successfully.
	 */
	CompletableFuture<Session> openAsync(String location);

	/**
	 * Asynchronous variant of {@link #open()}.
	 * 
	 * @return a future that results in the new session when completed
	 *         successfully.
	 */
	CompletableFuture<Session> openAsync();

	/**
	 * Create a new session using the currently defined properties.
	 * 
	 * @param location the location of the server.
	 * @return a newly created session object.
	 * @throws IllegalArgumentException - invalid location
	 * @throws IllegalStateException - invalid factory state
	 * @throws SessionEstablishmentException - can't establish the session
	 * @throws AuthenticationException - authentication failed
	 */
	Session open(String location)
			throws IllegalArgumentException, IllegalStateException, SessionEstablishmentException, AuthenticationException;
	

	/**
	 * Create a new session using the currently defined properties with callback.
	 *
	 * @param location the location of the server.
	 *            
	 * @param callback the callback called when the session is created or fails.
	 * 
	 * @throws IllegalArgumentException - invalid location
	 * @throws IllegalStateException - invalid factory state
	 */
	@Deprecated
	void open(String location, OpenCallback callback)
			throws IllegalArgumentException, IllegalStateException;

	/**
	 * Callback interface for open methods taking a context object.
	 * 
	 * @param <C> Type of context object
	 */
	@Deprecated
	interface OpenContextCallback<C> extends ContextCallback<C> {
		/**
		 * Called when open completes.
		 *
		 * @param context the context object
		 * @param session Session object representing new connection
		 */
		void onOpened(C context, Session session);
	}

	/**
	 * Callback interface for open methods taking an open callback.
	 */
	@Deprecated
	interface OpenCallback extends Callback {
		/**
		 * Called when open completes.
		 *
		 * @param session Session object representing new connection
		 */
		void onOpened(Session session);
	}
	
	/**
	 * Create a new session using the currently defined properties.
	 *
	 * @param location the location of the server.
	 *            
	 * @param context a context object that is provided when calling the callback.
	 * @param callback the callback called when the session is created or fails.
	 * 
	 * @throws IllegalArgumentException - invalid location
	 * @throws IllegalStateException - invalid factory state
	 */
	@Deprecated
	<C> void open(String location, C context, OpenContextCallback<C> callback)
		throws IllegalArgumentException, IllegalStateException;

	/**
	 * Open the client session to the configured server.
	 *
	 * @return a newly created session object.
	 * @throws IllegalStateException - invalid factory state
	 * @throws SessionEstablishmentException - can't establish the session
	 * @throws AuthenticationException - authentication failed
	 */
	Session open() throws IllegalStateException, SessionEstablishmentException, AuthenticationException;
	
	/**
	 * Open the client session to the configured server.
	 *
	 * @param callback the callback called when the session is created or fails.
	 * 
	 * @throws IllegalStateException - invalid factory state
	 */
	@Deprecated
	void open(OpenCallback callback) throws IllegalStateException;
	
	/**
	 * Open the client session.
	 *
	 * @param context a context object that is provided when calling the callback.
	 * @param callback the callback called when the session is created or fails.
	 * 
	 * @throws IllegalStateException - invalid factory state
	 */
	@Deprecated
	<C> void open(C context, OpenContextCallback<C> callback) throws IllegalStateException;
}
