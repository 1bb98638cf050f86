package com.dortaria.diffusion.client.session;

import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.session.retry.RetryStrategy;

import java.net.SocketAddress;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * The attributes of a session.
 * 
 * <P> It provides details for connection (timeouts, buffer sizes,
 * {@code initialRetryStrategy} strategy, {@code maximumMessageSize} and optional 
 * HTTP proxy), requested {@code transports} for client connections, 
 * {@code recoveryBufferSize} and {@code maximumQueueSize}.
 *
 * @see Session session attributes
 */
public interface SessionAttributes {

	/** The default connection timeout */
	int DEFAULT_CONNECTION_TIMEOUT = 2000;

	/** The default reconnection timeout */
	int DEFAULT_RECONNECTION_TIMEOUT = 60000;

	/** The default write timeout */
	int DEFAULT_WRITE_TIMEOUT = 2000;

	/** The default maximum message size */
	int DEFAULT_MAXIMUM_MESSAGE_SIZE = Integer.MAX_VALUE;

	/** The minimum maximum message size */
	int MAXIMUM_MESSAGE_SIZE_MIN = 1024;

	/** The default input buffer size */
	int DEFAULT_INPUT_BUFFER_SIZE = 128 * 1024;

	/** The default output buffer size */
	int DEFAULT_OUTPUT_BUFFER_SIZE = 128 * 1024;

	/** The default maximum recovery buffer size */
	int DEFAULT_RECOVERY_BUFFER_SIZE = 128;

	/** The default maximum queue size */
	int DEFAULT_MAXIMUM_QUEUE_SIZE = 1000;

	/** The default request path */
	String DEFAULT_REQUEST_PATH = "/diffusion";
	
	/**
	 * The transports that can be requested for a connection.
	 */
	public enum Transport {
	    /** Web socket. */
		WEBSOCKET,
		
		/** HTTP polling */
		HTTP_POLLING
  
	};

	/**
	 * Obtain the URL of the server to connect to.
	 * 
	 * @return URL of the server to connect to.
	 */
	String getServerURL();

	/**
	 * Obtain the connection timeout, in milliseconds.
	 * 
	 * @return the connection timeout, in milliseconds.
	 */
	int getConnectionTimeout();

	/**
	 * Obtain the suggested I/O input buffer size, in bytes.
	 * 
	 * @return the suggested I/O input buffer size, in bytes.
	 */
	int getInputBufferSize();

	/**
	 * Obtain the suggested I/O output buffer size, in bytes.
	 * 
	 * @return the suggested I/O output buffer size, in bytes.
	 */
	int getOutputBufferSize();

	/**
	 * Obtain the write timeout, in milliseconds.
	 * 
	 * @return the write timeout, in milliseconds.
	 */
	int getWriteTimeout();

	/**
	 * Obtain the initial connection retry strategy.
	 * 
	 * @return the initial connection retry strategy.
	 */
	RetryStrategy getInitialRetryStrategy();

	/**
	 * Obtain the reconnection strategy.
	 * 
	 * @return the reconnection strategy.
	 */
	ReconnectionStrategy getReconnectionStrategy();

	/**
	 * Obtain the reconnection timeout, in milliseconds.
	 * 
	 * @return the reconnection timeout, in milliseconds.
	 */
	int getReconnectionTimeout();

	/**
	 * Obtain the specific local address from which to connect
	 * 
	 * @return the local address of the network interface from which to connect.
	 */
	SocketAddress getLocalSocketAddress();

	/**
	 * Obtain the SSL context to use.
	 * 
	 * @return The SSL context to use.
	 */
	SSLContext getSslContext();

	/**
	 * Obtain the maximum size of any message, in bytes.
	 * 
	 * @return the maximum size of any message, in bytes.
	 */
	int getMaximumMessageSize();

	/**
	 * Obtain the host name, or IP address as a literal, of the HTTP proxy.
	 * 
	 * @return The host name, or IP address as a literal, of the HTTP proxy.
	 */
	String getHttpProxyHost();

	/**
	 * Obtain the port number, of the HTTP proxy.
	 * 
	 * @return The port number, of the HTTP proxy.
	 */
	int getHttpProxyPort();

	/**
	 * Obtain the authentication mechanism used by HTTP proxy.
	 * 
	 * @return the mechanism used by HTTP proxy for authentication.
	 */
	HTTPProxyAuthentication getHttpProxyAuth();

	/**
	 * Obtain the server name.
	 * 
	 * @return the name of the server to connect to.
	 */
	String getServerHost();

	/**
	 * Obtain the server port.
	 * 
	 * @return the port number of the server to connect to.
	 */
	int getServerPort();

	/**
	 * Obtain a list of desired transport mechanisms.
	 * 
	 * @return the list of desired transport mechanisms.
	 */
	List<Transport> getRequestedTransports();

	/**
	 * Obtain the secure transport setting.
	 * 
	 * @return {@code true} indicates that only secure transports should be used;
	 *         {@code false} no preference.
	 */
	boolean isTransportSecure();

	/**
	 * The path on the HTTP server to request.
	 * 
	 * @return the path on the HTTP server to request.
	 */
	String getRequestPath();

	/**
	 * The number of events worth of history to retain to enable the session to
	 * recover lost response messages.
	 * 
	 * @return the number of events worth of history to retain.
	 */
	int getRecoveryBufferSize();

	/**
	 * The maximum outbound queue size before the client is disconnected.
	 * 
	 * @return the maximum outbound queue size before the client is disconnected.
	 */
	int getMaximumQueueSize();

}
