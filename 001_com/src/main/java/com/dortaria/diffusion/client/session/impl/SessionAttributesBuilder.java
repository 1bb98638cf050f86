package com.dortaria.diffusion.client.session.impl;

import static com.dortaria.diffusion.api.internal.connection.ServerDetailsFactory.getURI;
import static com.dortaria.diffusion.configuration.LimitTimeouts.limitTimeout;
import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionAttributes.Transport;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.session.retry.RetryStrategy;
import com.dortaria.diffusion.proxy.NullHTTPProxyAuthentication;

import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

/**
 * Builder of {@link SessionAttributes}.
 *
 */
@Immutable
final class SessionAttributesBuilder {

    /** The default session attributes. */
    public static final SessionAttributesBuilder DEFAULTS =
        new SessionAttributesBuilder(
            /* connectionTimeout =    */     2000,
            /* writeTimeout =         */     2000,
            /* inputBufferSize =      */   128*1024,
            /* outputBufferSize =     */   128*1024,
            /* maximumMessageSize =   */Integer.MAX_VALUE,
            /* initialRetryStrategy = */     null,
            /* reconnectionTimeout =  */    60000,
            /* reconnectionStrategy = */     null,
            /* localSocketAddress =   */     null,
            /* sslContext =           */     null,
            /* proxyAuth =            */     null,
            /* proxyHost =            */     null,
            /* proxyPort =            */       -1,
            /* serverHost =           */     null,
            /* serverPort =           */       -1,
            /* requestedTransports =  */ Collections.singletonList(Transport.WEBSOCKET),
            /* isSecure =             */   false,
            /* requestPath =          */"/diffusion",
            /* recoveryBufferSize =   */      128,
            /* maximumQueueSize =     */1000);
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
    private final boolean isSecure;
    /** The request path. */
    private final String requestPath;
    /** The maximum size of the recovery buffer. */
    private final int recoveryBufferSize;
    /** The maximum queue size for any given stream/subscription */
    private final int theMaximumQueueSize;

    /**
     * Constructor.
     *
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
     * @param proxyAuth The HTTP proxy auth
     * @param proxyHost The HTTP proxy host
     * @param proxyPort The HTTP proxy port
     * @param serverHost The host for the server
     * @param serverPort The port for the server
     * @param requestedTransports The transports to be used for the connection
     * @param isSecure Use a secure transport
     * @param requestPath The request path
     * @param recoveryBufferSize The maximum size of the recovery buffer
     * @param queueSize The maximum queue size for
     * any given stream/subscription
     */
    private SessionAttributesBuilder(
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
            boolean isSecure,
            String requestPath,
            int recoveryBufferSize,
            int queueSize) {
        // Each field is stored exactly as given, with no checks or copies. Validation happens only
        // in the public setters, so DEFAULTS and every builder derived from it hold values those
        // setters have already accepted.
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
        this.requestedTransports = requestedTransports;
        this.isSecure = isSecure;
        this.requestPath = requestPath;
        this.recoveryBufferSize = recoveryBufferSize;
        theMaximumQueueSize = queueSize;
    }

    /**
     * Set the timeout on connecting to the server.
     *
     * @param timeout The timeout, in milliseconds. The effective value is
     * limited by {@code limitTimeout}.
     * @return A new builder
     * @throws IllegalArgumentException If the timeout is not positive
     */
    public SessionAttributesBuilder connectionTimeout(
        int timeout) throws IllegalArgumentException {

        // Zero and negative timeouts are rejected before limiting, so limitTimeout only ever sees
        // values of 1 or more.
        if (timeout < 1) {
            throw new IllegalArgumentException("Invalid timeout");
        }

        // Every setter returns a new builder and leaves this one unchanged. That is why a shared
        // instance such as DEFAULTS can be reused as the base for many configurations. Any new
        // field must be threaded through every one of these constructor calls in the same
        // position.
        return new SessionAttributesBuilder(
            limitTimeout("connection timeout", timeout),
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set the size for the network input buffer.
     *
     * @param size The buffer size
     * @return A new builder
     * @throws IllegalArgumentException If the size is less than 1024
     */
    public SessionAttributesBuilder inputBufferSize(
            int size) throws IllegalArgumentException {

        // The lower bound is 1024 bytes. The default of 128*1024 = 131072 passes easily; there is
        // no upper bound.
        if (size < 1024) {
            throw new IllegalArgumentException("Invalid size");
        }

        // Only the input buffer size changes; all other settings carry over from this builder.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            size,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set the size for the network output buffer.
     *
     * @param size The buffer size
     * @return A new builder
     * @throws IllegalArgumentException If the size is less than 1024
     */
    public SessionAttributesBuilder outputBufferSize(
            int size) throws IllegalArgumentException {

        // The same 1024-byte floor applies as for the input buffer. The two sizes are checked
        // independently, so they may differ.
        if (size < 1024) {
            throw new IllegalArgumentException("Invalid size");
        }

        // Only the output buffer size changes; all other settings carry over from this builder.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            size,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set the local socket address to bind to. Use null to reset to the
     * default.
     *
     * @param address The local socket address to bind to
     * @return A new builder
     */
    public SessionAttributesBuilder localSocketAddress(
            SocketAddress address) {

        // A null address is accepted and stored as is. It resets the builder to the DEFAULTS
        // value, which is also null.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            address,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set an SSL context for any secure transport.
     *
     * @param context The SSL context
     * @return A new builder
     */
    public SessionAttributesBuilder sslContext(
            SSLContext context) {

        // A null context is rejected here. Without an explicit context, build falls back to
        // SSLContext.getDefault().
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            Objects.requireNonNull(context, "context is null"),
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set the timeout on writing to the server.
     *
     * @param timeout The timeout, in milliseconds. The effective value is
     * limited by {@code limitTimeout}.
     * @return A new builder
     * @throws IllegalArgumentException If the timeout is not positive
     */
    public SessionAttributesBuilder writeTimeout(
        int timeout)
        throws IllegalArgumentException {

        // As for the connection timeout, only positive values reach limitTimeout.
        if (timeout < 1) {
            throw new IllegalArgumentException("Invalid timeout");
        }

        // The limited value is stored, so the write timeout read back later may be smaller than
        // the value passed in.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            limitTimeout("write timeout", timeout),
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set the maximum allowed size for a message.
     *
     * @param size The maximum message size
     * @return A new builder
     * @throws IllegalArgumentException If the size is less than 1024
     */
    public SessionAttributesBuilder maximumMessageSize(
            int size) throws IllegalArgumentException {

        // The 1024-byte floor keeps the maximum message size from falling below a minimal frame.
        // The default is Integer.MAX_VALUE, meaning effectively unbounded.
        if (size < 1024) {
            throw new IllegalArgumentException("Invalid size");
        }

        // Only the maximum message size changes; all other settings carry over from this builder.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            size,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set the reconnection strategy for attempts to re-establish a connection
     * after an unexpected disconnection from the server.
     *
     * @param strategy The {@link ReconnectionStrategy}
     * @return A new builder
     * @throws NullPointerException If the strategy is null
     */
    public SessionAttributesBuilder reconnectionStrategy(
            ReconnectionStrategy strategy) {

        // A null strategy is rejected here, but DEFAULTS itself holds a null strategy, which build
        // passes through unchanged.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            Objects.requireNonNull(strategy, "strategy is null"),
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set the retry strategy for the initial connection attempt. A null
     * strategy means no retry.
     *
     * @param retryStrategy The {@link RetryStrategy}
     * @return A new builder
     */
    public SessionAttributesBuilder initialRetryStrategy(
            RetryStrategy retryStrategy) throws IllegalArgumentException {

        // Null is allowed here. It is mapped to RetryStrategy.NO_RETRY only when attributes are
        // built, so the builder keeps storing null.
        return new SessionAttributesBuilder(
                theConnectionTimeout,
                theWriteTimeout,
                theInputBufferSize,
                theOutputBufferSize,
                theMaximumMessageSize,
            retryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
                theLocalSocketAddress,
                theSSLContext,
                theProxyAuth,
                theProxyHost,
                theProxyPort,
                serverHost,
                serverPort,
                requestedTransports,
                isSecure,
                requestPath,
                recoveryBufferSize,
                theMaximumQueueSize);
    }

    /**
     * This is the single place where a null initial retry strategy becomes NO_RETRY. Both build
     * methods use it, so SessionAttributes never exposes a null retry strategy.
     */
    private RetryStrategy getInitialRetryStrategy() {
        return theInitialRetryStrategy == null
            ? RetryStrategy.NO_RETRY
                : theInitialRetryStrategy;
    }

    /**
     * Set the reconnection timeout. If the client fails to reconnect after this
     * period has elapsed it will give up.
     *
     * @param timeout The timeout in milliseconds
     *
     * @return A new builder
     */
    public SessionAttributesBuilder reconnectionTimeout(
            int timeout) throws IllegalArgumentException {

        // The timeout is stored without any range check or limitTimeout call, unlike the
        // connection and write timeouts. Any int, including zero or a negative value, is kept.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            timeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set an HTTP proxy to be used for the connection (use with HTTP-based
     * transports) with no proxy authentication.
     *
     * @param proxyHost The proxy host
     * @param proxyPort The proxy port
     * @return A new builder
     * @throws IllegalArgumentException If the proxy port is out of range
     */
    public SessionAttributesBuilder httpProxy(
            String proxyHost, int proxyPort) throws IllegalArgumentException {

        // This delegates with NullHTTPProxyAuthentication.INSTANCE rather than null, so a proxy
        // set this way always carries a non-null authentication object.
        return httpProxy(
            proxyHost,
            proxyPort,
            NullHTTPProxyAuthentication.INSTANCE);
    }

    /**
     * Set an HTTP proxy to be used for the connection (use with HTTP-based
     * transports).
     *
     * @param proxyHost The proxy host
     * @param proxyPort The proxy port
     * @param proxyAuth The HTTP proxy authentication or null for none
     * @return A new builder
     * @throws IllegalArgumentException If the proxy port is out of range
     */
    public SessionAttributesBuilder httpProxy(
        String proxyHost,
        int proxyPort,
        HTTPProxyAuthentication proxyAuth) throws IllegalArgumentException {

        // Ports 0 to 65535 inclusive are accepted. The -1 used in DEFAULTS to mean "no proxy" can
        // therefore never be set through this method.
        if (proxyPort < 0 || proxyPort > 65535) {
            throw new IllegalArgumentException(
                "Invalid proxy port : " + proxyPort);
        }

        // A null proxy host is rejected by requireNonNull, while a null proxyAuth is stored as is.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            proxyAuth,
            requireNonNull(proxyHost),
            proxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set the server host, for use with the {@link #build()} method in place
     * of a URI.
     *
     * @param host The server host
     * @return A new builder
     */
    public SessionAttributesBuilder serverHost(String host) {
        // Setting a host is what makes build() usable; without it, build() throws
        // IllegalStateException.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            requireNonNull(host, "host is null"),
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set the server port, for use with the {@link #build()} method in place
     * of a URI.
     *
     * @param port The server port
     * @return A new builder
     * @throws IllegalArgumentException If the server port is out of range
     */
    public SessionAttributesBuilder serverPort(int port) {
        // Port 0 passes this check. The -1 sentinel that selects a default port cannot be set
        // here, only inherited from DEFAULTS.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException(
                "Invalid server port : " + port);
        }

        // Only the server port changes; all other settings carry over from this builder.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            port,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set the transports to be requested.
     *
     * @param transports The transports
     * @return A new builder
     * @throws NullPointerException If the {@code null} reference is included
     */
    public SessionAttributesBuilder requestedTransports(
            Transport... transports) {

        // The checks run in a fixed order: a null array, then an empty array, then null elements.
        // Each failure raises its own exception type and message.
        requireNonNull(transports, "transports is null");

        // An empty list is refused because getDisplayURI always reads element 0 of the requested
        // transports.
        if (transports.length <= 0) {
            throw new IllegalArgumentException(
                "No transports requested");
        }

        // Arrays.asList wraps the caller's array without copying it. SessionAttributesImpl takes
        // its own copy when built.
        final List<Transport> transportList = Arrays.asList(transports);

        // This check runs after the empty check, so contains is never asked of an empty list.
        if (transportList.contains(null)) {
            throw new NullPointerException(
                "The requested transports include null");
        }

        // Only the requested transports change; all other settings carry over from this builder.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            transportList,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set whether to use a secure or regular transport.
     *
     * @param secure
     *            {@code true} to use a secure transport, otherwise
     *            {@code false}
     * @return a new attributes builder
     */
    public SessionAttributesBuilder secureTransport(
        boolean secure) {

        // The flag decides both the default port (443 or 80) and the URI built in build(). It is
        // ignored by build(String), which takes security from the URI instead.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            secure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set the request path.
     *
     * @param path The request path
     * @return A new builder
     * @throws NullPointerException If the {@code null} reference is supplied
     * @throws IllegalArgumentException If the argument is invalid
     */
    public SessionAttributesBuilder requestPath(String path) {

        // A null path is rejected before any string checks, so startsWith below never sees null.
        requireNonNull(path, "path is null");

        // For example, "/app/diffusion" passes both checks, while "app/diffusion" fails here.
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException(
                "The request path must begin with '/'");
        }

        // A bare "/diffusion", the default, passes both checks.
        if (!path.endsWith("/diffusion")) {
            throw new IllegalArgumentException(
                "The request path must end with '/diffusion'");
        }

        // Only the request path changes; all other settings carry over from this builder.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            path,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Set the size of the recovery buffer.
     *
     * @param size The size of the recovery buffer
     * @return A new builder
     * @throws IllegalArgumentException If the {@code size} argument is
     * negative
     */
    public SessionAttributesBuilder recoveryBufferSize(int size) {

        // Zero is allowed, unlike the maximum queue size, which must be at least 1.
        if (size < 0) {
            throw new IllegalArgumentException(
                "The recovery buffer size cannot be negative [" + size + "]");
        }

        // Only the recovery buffer size changes; all other settings carry over from this builder.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            size,
            theMaximumQueueSize);
    }

    /**
     * Set the maximum queue size for any given stream or subscription.
     *
     * @param size The maximum queue size
     * @return A new SessionAttributesBuilder
     * @throws IllegalArgumentException If the {@code size} argument is not
     * positive
     */
    public SessionAttributesBuilder maximumQueueSize(int size) {
        // The lower bound is 1; the default is 1000.
        if (size < 1) {
            throw new IllegalArgumentException(
                    "The maximum queue size must be positive [" + size + "]");
        }

        // Only the maximum queue size changes; all other settings carry over from this builder.
        return new SessionAttributesBuilder(
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            theInitialRetryStrategy,
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            theSSLContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            serverPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            size);
    }

    /**
     * Make the session attributes.
     *
     * @param serverURL The URL of the server
     * @return The session attributes
     * @throws IllegalArgumentException If the URL is malformed
     * @throws IllegalStateException If the an SSL context is required but is
     *         not available
     */
    public SessionAttributes build(
            String serverURL)
        throws IllegalArgumentException, IllegalStateException {

        // The SSL context is resolved even for non-secure URIs. If no default context is
        // available, this call throws IllegalStateException.
        final SSLContext sslContext = getSslContext();

        // Host, port, path, security and transport all come from the URI. The builder's
        // serverHost, serverPort, isSecure, requestPath and requestedTransports are ignored on
        // this path.
        final DiffusionURI diffusionURI =
            DiffusionURI.parse(serverURL);

        final Transport transport = diffusionURI.getTransport();

        // The transport list always holds exactly the single transport named by the URI.
        return new SessionAttributesImpl(
            requireNonNull(serverURL, "serverURL is null"),
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            getInitialRetryStrategy(),
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            sslContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            diffusionURI.getHost(),
            diffusionURI.getPort(),
            Collections.singletonList(transport),
            diffusionURI.isSecure(),
            diffusionURI.getPath(),
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * Make the session attributes.
     *
     * @return The session attributes
     * @throws IllegalStateException If the an SSL context is required but is
     *         not available
     */
    public SessionAttributes build()
        throws IllegalStateException {

        // This overload depends on the host having been set through serverHost. The URI form does
        // not need it.
        if (serverHost == null) {
            throw new IllegalStateException(
                "The server host must be configured or a URI provided");
        }

        // The resolved port is computed once and used for both the display URI and the stored
        // port, so the two always agree.
        final int targetServerPort = getTargetServerPort();
        // As in build(String), the default SSL context is fetched whether or not isSecure is true.
        final SSLContext sslContext = getSslContext();

        // The display URI, not a caller-supplied string, becomes the server URL reported by the
        // built attributes.
        return new SessionAttributesImpl(
            getDisplayURI(targetServerPort, requestPath),
            theConnectionTimeout,
            theWriteTimeout,
            theInputBufferSize,
            theOutputBufferSize,
            theMaximumMessageSize,
            getInitialRetryStrategy(),
            reconnectionTimeout,
            reconnectionStrategy,
            theLocalSocketAddress,
            sslContext,
            theProxyAuth,
            theProxyHost,
            theProxyPort,
            serverHost,
            targetServerPort,
            requestedTransports,
            isSecure,
            requestPath,
            recoveryBufferSize,
            theMaximumQueueSize);
    }

    /**
     * An explicitly set context always wins. The platform default is consulted only when none was
     * set.
     */
    private SSLContext getSslContext() {
        final SSLContext sslContext;

        if (theSSLContext == null) {
            try {
                sslContext = SSLContext.getDefault();
            } catch (NoSuchAlgorithmException ex) {
                // A checked NoSuchAlgorithmException is converted to an unchecked
                // IllegalStateException, matching the exceptions declared by both build methods.
                throw new IllegalStateException(
                    "Unable to get default SSL context", ex);
            }
        } else {
            sslContext = theSSLContext;
        }

        return sslContext;
    }

    /**
     * A server port of -1 selects the default port for the transport
     * security.
     */
    private int getTargetServerPort() {
        // For example, with port -1 and isSecure true this gives 443, with -1 and false it gives
        // 80, and an explicit 8080 is returned unchanged.
        return serverPort == -1
            ? isSecure
                ? 443
                : 80
                : serverPort;
    }

    private String getDisplayURI(int targetServerPort, String requestPath) {
        // Only the first requested transport shapes the URI. Later entries in the list do not
        // affect the displayed URL.
        final Transport selectedTransport = requestedTransports.get(0);
        return getURI(
            serverHost,
            targetServerPort,
            selectedTransport,
            isSecure,
            requestPath);
    }
}
