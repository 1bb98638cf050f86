package com.dortaria.diffusion.client.session.impl;

import static java.util.Collections.unmodifiableList;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.session.retry.RetryStrategy;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

/**
 * Attributes for a session.
 *
 */
@Immutable
final class SessionAttributesImpl implements SessionAttributes {

    /** The server URL. */
    private final String theServerURL;
    /** The timeout for a connection to be established, in milliseconds. */
    private final int theConnectionTimeout;
    /** The timeout for the write of a buffer, in milliseconds. */
    private final int theWriteTimeout;
    /** The size of the input buffer. */
    private final int theInputBufferSize;
    /** The size of the output buffer. */
    private final int theOutputBufferSize;
    /** The maximum allowed message size (in bytes). */
    private final int theMaximumMessageSize;
    /** The retry strategy for when the initial connection attempt fails. */
    private final RetryStrategy theInitialRetryStrategy;
    /** The timeout applied for reconnecting after an unexpected disconnect. */
    private final int reconnectionTimeout;
    /** The strategy for reconnection after an unexpected disconnect. */
    private final ReconnectionStrategy reconnectionStrategy;
    /** The address to use for local bind of transport. */
    private final SocketAddress theLocalSocketAddress;
    /** The SSL context for secure transports. */
    private final SSLContext theSSLContext;
    /** The HTTP proxy auth. */
    private final HTTPProxyAuthentication theProxyAuth;
    /** The HTTP proxy host. */
    private final String theProxyHost;
    /** The HTTP proxy port. */
    private final int theProxyPort;
    /** The host for the server. */
    private final String serverHost;
    /** The port for the server. */
    private final int serverPort;
    /** The requested transports. */
    private final List<Transport> requestedTransports;
    /** Use a secure transport. */
    private final boolean isTransportSecure;
    /** The request path. */
    private final String requestPath;
    /** The maximum size of the recovery buffer. */
    private final int recoveryBufferSize;
    /** The maximum queue size for any given stream/subscription */
    private final int theMaximumQueueSize;

    /**
     * Constructor.
     *
     * @param serverURL The server URL
     * @param connectionTimeout The timeout on connection to server, in
     * milliseconds
     * @param writeTimeout The timeout on a write to server, in milliseconds
     * @param inputBufferSize The size of the input buffer
     * @param outputBufferSize The size of the output buffer
     * @param maximumMessageSize The maximum allowed size for a message
     * @param initialRetryStrategy The retry strategy for when the initial
     *        connection attempt fails
     * @param reconnectionTimeout The timeout applied for reconnecting after
     *        an unexpected disconnection from the server.
     * @param reconnectionStrategy The strategy for reconnection after an
     *        unexpected disconnect.
     * @param localSocketAddress The local address to bind to
     * @param sslContext The SSL context for secure transports
     * @param proxyAuth The HTTP proxy auth or null
     * @param proxyHost The HTTP proxy host or null
     * @param proxyPort The HTTP proxy port or -1
     * @param serverHost The host for the server
     * @param serverPort The port for the server
     * @param requestedTransports The transports to be used for the connection
     * @param isTransportSecure Use a secure transport
     * @param requestPath The request path
     * @param recoveryBufferSize The maximum size of the recovery buffer
     * @param queueSize The maximum queue size for
     * any given stream/subscription
     */
    SessionAttributesImpl(
            String serverURL,
            int connectionTimeout,
            int writeTimeout,
            int inputBufferSize,
            int outputBufferSize,
            int maximumMessageSize,
            RetryStrategy initialRetryStrategy,
            int reconnectionTimeout,
            ReconnectionStrategy reconnectionStrategy,
            SocketAddress localSocketAddress,
            SSLContext sslContext,
            HTTPProxyAuthentication proxyAuth,
            String proxyHost,
            int proxyPort,
            String serverHost,
            int serverPort,
            List<Transport> requestedTransports,
            boolean isTransportSecure,
            String requestPath,
            int recoveryBufferSize,
            int queueSize) {
        // This constructor is package-private, so only code in this package, such as
        // SessionAttributesBuilder, can create instances. All values are stored exactly as passed,
        // with no validation; that responsibility lies with the builder.
        theServerURL = serverURL;
        theConnectionTimeout = connectionTimeout;
        theWriteTimeout = writeTimeout;
        theInputBufferSize = inputBufferSize;
        theOutputBufferSize = outputBufferSize;
        theMaximumMessageSize = maximumMessageSize;
        theInitialRetryStrategy = initialRetryStrategy;
        this.reconnectionStrategy = reconnectionStrategy;
        this.reconnectionTimeout = reconnectionTimeout;
        theLocalSocketAddress = localSocketAddress;
        theSSLContext = sslContext;
        theProxyAuth = proxyAuth;
        theProxyHost = proxyHost;
        theProxyPort = proxyPort;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        // The list is copied before being wrapped. Later changes to the caller's list or array,
        // such as the one Arrays.asList wraps in the builder, cannot show through, and callers of
        // getRequestedTransports cannot modify it.
        this.requestedTransports = unmodifiableList(
            new ArrayList<SessionAttributes.Transport>(
                requestedTransports));
        this.isTransportSecure = isTransportSecure;
        this.requestPath = requestPath;
        this.recoveryBufferSize = recoveryBufferSize;
        theMaximumQueueSize = queueSize;
    }

    @Override
    public String getServerURL() {
        return theServerURL;
    }

    @Override
    public int getConnectionTimeout() {
        return theConnectionTimeout;
    }

    @Override
    public int getInputBufferSize() {
        return theInputBufferSize;
    }

    @Override
    public int getOutputBufferSize() {
        return theOutputBufferSize;
    }

    @Override
    public int getWriteTimeout() {
        return theWriteTimeout;
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return theLocalSocketAddress;
    }

    @Override
    public SSLContext getSslContext() {
        // When built through SessionAttributesBuilder, this is never null, because the builder
        // substitutes the platform default.
        return theSSLContext;
    }

    @Override
    public int getMaximumMessageSize() {
        return theMaximumMessageSize;
    }

    @Override
    public HTTPProxyAuthentication getHttpProxyAuth() {
        // This may be null when no proxy authentication was configured, or
        // NullHTTPProxyAuthentication.INSTANCE when the two-argument httpProxy form was used.
        return theProxyAuth;
    }

    @Override
    public String getHttpProxyHost() {
        return theProxyHost;
    }

    @Override
    public int getHttpProxyPort() {
        // This is -1 when no proxy was configured, matching the value in the builder's DEFAULTS.
        return theProxyPort;
    }

    @Override
    public RetryStrategy getInitialRetryStrategy() {
        // When built through SessionAttributesBuilder, this is never null; a missing strategy is
        // replaced with RetryStrategy.NO_RETRY.
        return theInitialRetryStrategy;
    }

    @Override
    public int getReconnectionTimeout() {
        return reconnectionTimeout;
    }

    @Override
    public ReconnectionStrategy getReconnectionStrategy() {
        // This may be null if no reconnection strategy was ever set on the builder.
        return reconnectionStrategy;
    }

    @Override
    public String getServerHost() {
        return serverHost;
    }

    @Override
    public int getServerPort() {
        // This holds the resolved port. The builder has already replaced the -1 sentinel with 443
        // or 80, or taken the port from the URI.
        return serverPort;
    }

    @Override
    public List<Transport> getRequestedTransports() {
        // The returned list is unmodifiable, so callers cannot change the stored transports.
        return requestedTransports;
    }

    @Override
    public boolean isTransportSecure() {
        return isTransportSecure;
    }

    @Override
    public String getRequestPath() {
        return requestPath;
    }

    @Override
    public int getRecoveryBufferSize() {
        return recoveryBufferSize;
    }

    @Override
    public int getMaximumQueueSize() {
        return theMaximumQueueSize;
    }
}
