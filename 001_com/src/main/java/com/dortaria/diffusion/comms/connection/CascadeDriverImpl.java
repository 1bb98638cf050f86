package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.http.PollingClientMessageChannel;
import com.dortaria.diffusion.comms.http.PollingClientOutboundHandshake;
import com.dortaria.diffusion.comms.websocket.MessageToClientParser;
import com.dortaria.diffusion.comms.websocket.WebSocketFrameCodec;
import com.dortaria.diffusion.comms.websocket.WebSocketMessageChannel;
import com.dortaria.diffusion.comms.websocket.WebSocketOutboundHandshake;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.messagechannel.ws.WebSocketMessageDeserialiser;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import org.picocontainer.Startable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link CascadeDriver}.
 *
 */
@SuppressWarnings("javadoc")
@Immutable
public final class CascadeDriverImpl implements CascadeDriver, Startable {

    private final NetworkChannelFactory networkChannelFactory;
    private final Map<SessionAttributes.Transport, ClientMessageChannelFactory> messageChannelFactories;
    private final OutboundHandshakeFactory handshakeFactory;
    private final CommonThreadPools threadPools;
    /**
     * This field is volatile because it is set in start(), after construction. It is null until
     * start() has run, so handshakes need start() to come first.
     */
    private volatile ScheduledExecutorService backgroundThreadPool;

    /**
     * Constructor.
     *
     * @param threadPools the common thread pools
     * @param networkContexts the pooled network contexts
     * @param networkChannelFactory the network channel factory
     */
    public CascadeDriverImpl(
        CommonThreadPools threadPools,
        NetworkContextPool networkContexts,
        NetworkChannelFactory networkChannelFactory) {

        this.threadPools = threadPools;
        this.networkChannelFactory = networkChannelFactory;
        this.messageChannelFactories = createMessageChannelFactories(
            new MessageToClientParser(),
            networkChannelFactory,
            networkContexts,
            threadPools);
        // The production handshakes are chosen per transport. Tests can inject their own factory
        // through the package-private constructor.
        this.handshakeFactory = CascadeDriverImpl::compositeHandshakeFactory;
    }

    /**
     * Constructor. For testing.
     * @param networkChannelFactory the factory for obtaining channels (may be mocked or implemented differently)
     * @param messageChannelFactories client message channel factories
     * @param threadPools the common thread pools
     * @param handshakeFactory a context factory to create handshakes
     */
    CascadeDriverImpl(
        NetworkChannelFactory networkChannelFactory,
        Map<SessionAttributes.Transport, ClientMessageChannelFactory> messageChannelFactories,
        CommonThreadPools threadPools,
        OutboundHandshakeFactory handshakeFactory) {

        this.networkChannelFactory = networkChannelFactory;
        this.messageChannelFactories = messageChannelFactories;
        this.threadPools = threadPools;
        this.handshakeFactory = handshakeFactory;
    }

    @Override
    public void start() {
        // The pool is picked up at start() rather than in the constructor, possibly because the
        // pools are not ready until they have been started.
        backgroundThreadPool = threadPools.getBackgroundThreadPool();
    }

    @Override
    public void stop() {
        // Do Nothing
    }

    @Override
    public ConnectionHandshakeResult connect(
        List<? extends ServerDetails> serverDetailsList,
        NetworkContext networkContext,
        ConnectionRequest connectionRequest,
        ConnectionHandshakeEventListener listener,
        int maximumMessageSize) throws IOException {

        return beginCascade(
            (initialBuffer, channel, handshake, request) ->
                handshake.connect(channel, (ConnectionRequest) request, initialBuffer),
            serverDetailsList,
            networkContext,
            listener,
            maximumMessageSize,
            connectionRequest);
    }

    @Override
    public ConnectionHandshakeResult reconnect(
        List<? extends ServerDetails> serverDetailsList,
        NetworkContext networkContext,
        ReconnectionRequest reconnectionRequest,
        ConnectionHandshakeEventListener listener,
        int maximumMessageSize) throws IOException {

        return beginCascade(
            (initialBuffer, channel, handshake, request) ->
                handshake.reconnect(channel, (ReconnectionRequest) request, initialBuffer),
            serverDetailsList,
            networkContext,
            listener,
            maximumMessageSize,
            reconnectionRequest);
    }

    /**
     * @param performHandshake the handshake method to call
     * @param serverDetailsList the servers to try
     * @param networkContext network context
     * @param listener listener for notable events during the connection establishment
     * @param maximumMessageSize maximum message size
     * @param request to be sent
     * @return handshake result
     * @throws IOException if there were no successful connections as a result of the final exception
     */
    private ConnectionHandshakeResult beginCascade(
        PerformHandshake performHandshake,
        List<? extends ServerDetails> serverDetailsList,
        NetworkContext networkContext,
        ConnectionHandshakeEventListener listener,
        int maximumMessageSize,
        ConnectOrReconnectRequest request) throws IOException {

        // This is checked only when assertions are enabled. Otherwise an empty list fails at
        // get(0) with an IndexOutOfBoundsException.
        assert !serverDetailsList.isEmpty() :
            "At least one server details must be provided to allocate the buffer";

        DirectByteBufferPool buffers = networkContext.getBufferPool();
        // One buffer, sized from the first server's settings, is reused for every attempt. It is
        // cleared between attempts so no stale bytes carry over.
        ByteBuffer initialBuffer = buffers.provide(serverDetailsList.get(0).getInputBufferSize());

        try {
            return cascade(performHandshake, serverDetailsList, networkContext, listener, initialBuffer,
                maximumMessageSize, request);
        }
        catch (Exception e) {
            // The buffer goes back to the pool only on failure. On success it is handed on in the
            // ConnectionHandshakeResult, and the new owner must release it.
            buffers.release(initialBuffer);
            throw e;
        }
    }

    /**
     * Attempt a connection over the transports specified in order, applying any downgrade/retry
     * needed based on the response.
     * <P>
     * If a {@link SessionException} is thrown by the connection attempt the cascade will <b>NOT</b> retry.
     *
     * @param performHandshake the handshake method to call
     * @param serverDetailsList list of transports and their associated endpoints to connect to
     * @param networkContext network context
     * @param listener listener for notable events during the connection establishment
     * @param initialBuffer buffer to be used for the initial exchange
     * @param maximumMessageSize maximum message size
     * @param request to be sent
     *
     * @return a connection context, with connected channel and connection response
     *
     * @throws IOException if there were no successful connections as a result of the final exception
     * @throws SessionException when a fatal propagated by the client is raised
     */
    private ConnectionHandshakeResult cascade(
        PerformHandshake performHandshake,
        List<? extends ServerDetails> serverDetailsList,
        NetworkContext networkContext,
        ConnectionHandshakeEventListener listener,
        ByteBuffer initialBuffer,
        int maximumMessageSize,
        ConnectOrReconnectRequest request) throws IOException {

        IOException lastException = null;
        // Servers are tried strictly in list order. An IOException moves on to the next one, and
        // any other exception stops the cascade.
        for (ServerDetails serverDetails: serverDetailsList) {
            // Remember the transport
            SessionAttributes.Transport transport = serverDetails.getTransport();

            listener.onConnectionAttempt(transport);
            NetworkChannel channel;
            try {
                channel = networkChannelFactory.createChannel(serverDetails, initialBuffer, networkContext);
            }
            catch (IOException e) {
                // Channel creation may have written into the buffer, so it is cleared before the
                // next server is tried.
                initialBuffer.clear();
                lastException = e;
                continue;
            }
            OutboundHandshake handshake = handshakeFactory.create(serverDetails, maximumMessageSize,
                backgroundThreadPool);

            // This is null for a transport with no registered factory. That case is not checked
            // here.
            final ClientMessageChannelFactory messageChannelFactory = messageChannelFactories.get(transport);
            try {
                // Perform the connection handshake
                ConnectionResponse connectionResult = performHandshake.performHandshake(initialBuffer,
                    channel, handshake, request);

                // The server answers DOWNGRADE with the protocol version it will accept. A fresh
                // channel is needed because the server ends the exchange on the old one.
                if (connectionResult.getCode() == ResponseCode.DOWNGRADE) {
                    // The server has downgraded our protocol: close the channel and retry
                    channel.close();
                    initialBuffer.clear();
                    // If this reconnection throws an IOException, it is handled below like any
                    // other failed attempt.
                    channel = networkChannelFactory.createChannel(serverDetails, initialBuffer, networkContext);

                    // Connect once more, at the protocol version offered by the server
                    connectionResult = performHandshake.performHandshake(initialBuffer,
                        channel, handshake, request.withProtocolVersion(connectionResult.getProtocolVersion()));
                }

                // Check for a subsequent downgrade
                if (connectionResult.getCode() == ResponseCode.DOWNGRADE) {
                    // Only one downgrade is allowed per server. A second one is a
                    // SessionException, so it ends the whole cascade.
                    throw new SessionEstablishmentException("Connection downgrade failed.");
                }
                listener.onConnection();
                return new ConnectionHandshakeResult(channel, initialBuffer, connectionResult, serverDetails,
                    messageChannelFactory);
            }
            catch (SessionException e) {
                // Fatal: do not try the remaining transports
                listener.onFatalConnectionException();
                // The channel is closed before rethrowing so that a fatal failure does not leak
                // it. The initial buffer is released by beginCascade.
                channel.close();
                throw e;
            }
            catch (IOException e) {
                // these are the only exceptions that cause the cascade to continue
                channel.close();
                initialBuffer.clear();
                lastException = e;
            }
        }
        // If every server failed at channel creation or during the handshake, lastException holds
        // the last failure. A list with no entries would throw null here.
        listener.onTransportsExhausted();
        // None of the servers were available or would accept our connection
        throw lastException;
    }


    /**
     * Creates the map of message channel factories to be used by connection cascade.
     *  @param messageParser the message parser
     * @param networkChannelFactory the network channel factory
     * @param networkContexts the pooled network contexts
     * @param threadPools the common thread pools
     */
    private static Map<SessionAttributes.Transport, ClientMessageChannelFactory> createMessageChannelFactories(
        MessageToClientParser messageParser,
        NetworkChannelFactory networkChannelFactory,
        NetworkContextPool networkContexts,
        CommonThreadPools threadPools) {
        Map<SessionAttributes.Transport, ClientMessageChannelFactory> messageChannelFactoryMap =
            new EnumMap<>(SessionAttributes.Transport.class);
        messageChannelFactoryMap.put(SessionAttributes.Transport.WEBSOCKET,
            (response, networkChannel, serverDetails, connectionType,
                connectionCapabilities, multiplexerClient, messageChannelListener, maximumMessageSize) -> {
                final WebSocketFrameCodec messageDeserialiser = new WebSocketFrameCodec(
                    new WebSocketMessageDeserialiser(messageParser), maximumMessageSize, true);

                return new WebSocketMessageChannel(
                    networkChannel,
                    new ConnectionInfo(
                        connectionType,
                        connectionCapabilities,
                        response.getProtocolVersion(),
                        Integer.MAX_VALUE),
                    messageDeserialiser,
                    serverDetails.getOutputBufferSize(),
                    multiplexerClient,
                    messageChannelListener
                );
            });
        messageChannelFactoryMap.put(SessionAttributes.Transport.HTTP_POLLING,
            (response, networkChannel, serverDetails, connectionType,
                connectionCapabilities, multiplexerClient, messageChannelListener, maximumMessageSize) -> {
                // The inbound pool and the network context are fetched each time a channel is
                // created, not once when the map is built.
                final ExecutionPool inboundThreadPool = threadPools.getDefaultInboundThreadPool();
                return PollingClientMessageChannel.createPollingClientMessageChannel(
                    maximumMessageSize,
                    networkContexts.next(),
                    new ConnectionInfo(
                        connectionType,
                        connectionCapabilities,
                        response.getProtocolVersion(),
                        Integer.MAX_VALUE),
                    networkChannel,
                    networkChannelFactory,
                    messageParser,
                    response.getSessionToken(),
                    serverDetails,
                    inboundThreadPool,
                    multiplexerClient,
                    messageChannelListener
                );
            });
        return messageChannelFactoryMap;
    }

    /**
     * @param serverDetails server to connect
     * @param maximumMessageSize maximum allowed size for a message
     * @param backgroundThreadPool background thread pool
     * @return handshake implementation
     */
    private static OutboundHandshake compositeHandshakeFactory(
        ServerDetails serverDetails,
        int maximumMessageSize,
        ScheduledExecutorService backgroundThreadPool) {
        SessionAttributes.Transport transport = serverDetails.getTransport();
        final OutboundHandshakeFactory factory;
        switch (transport) {
        case HTTP_POLLING:
            factory = PollingClientOutboundHandshake.FACTORY;
            break;
        case WEBSOCKET:
            factory = WebSocketOutboundHandshake.FACTORY;
            break;
        default:
            // Only HTTP polling and WebSocket handshakes are supported. Any other transport fails
            // here rather than later in the cascade.
            throw new IllegalArgumentException("Unsupported transport: " + transport);
        }

        return factory.create(serverDetails, maximumMessageSize, backgroundThreadPool);
    }

    /**
     * Indirection to allow mocking of handshake.
     * @see CascadeDriverImpl#cascade
     */
    private interface PerformHandshake {

        /**
         * Calls the connect or reconnect method of the handshake.
         *
         * @param initialBuffer the buffer
         * @param is the channel
         * @param handshake the handshake
         * @param request the connect or reconnect request
         * @return the connection response
         * @throws IOException on error during handshake
         */
        ConnectionResponse performHandshake(
            ByteBuffer initialBuffer,
            NetworkChannel is,
            OutboundHandshake handshake,
            ConnectOrReconnectRequest request) throws IOException;
    }
}
