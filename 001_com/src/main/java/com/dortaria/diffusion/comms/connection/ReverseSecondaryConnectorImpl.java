/*
 * Runs the client connection handshake over an already established network channel for a reverse
 * connection and packages the outcome with a factory that later builds a WebSocket message
 * channel. start must run before connect: start copies the background thread pool into a field,
 * and connect passes that field to the handshake factory, so before start it is null. connect
 * borrows a buffer from the context's pool and wraps the supplied channel as a reverse channel. It
 * tells the listener about the attempt and then about success, and returns a
 * ConnectionHandshakeResult holding the channel, buffer, response and message channel factory. On
 * an exception it releases the buffer, closes the supplied channel, reports a fatal failure to the
 * listener and rethrows.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.websocket.MessageToClientParser;
import com.dortaria.diffusion.comms.websocket.WebSocketFrameCodec;
import com.dortaria.diffusion.comms.websocket.WebSocketMessageChannel;
import com.dortaria.diffusion.comms.websocket.WebSocketOutboundHandshake;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.messagechannel.ws.WebSocketMessageDeserialiser;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import org.picocontainer.Startable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ReverseSecondaryConnector}.
 *
 */
@Immutable
public final class ReverseSecondaryConnectorImpl implements ReverseSecondaryConnector, Startable {

    private final NetworkChannelFactory theNetworkChannelFactory;
    private final ClientMessageChannelFactory theMessageChannelFactory;
    private final OutboundHandshakeFactory theHandshakeFactory;
    private final CommonThreadPools theThreadPools;

    // Set in start(), read by connect().
    private volatile ScheduledExecutorService theBackgroundThreadPool;

    /**
     * Constructor.
     *
     * @param networkChannelFactory the channel factory to be used
     * @param threadPools the thread pools
     */
    public ReverseSecondaryConnectorImpl(
            final NetworkChannelFactory networkChannelFactory,
            final CommonThreadPools threadPools) {
        // The default message channel factory builds the channel only after a successful
        // handshake, combining the response's protocol version with the connection type and
        // capabilities.
        this(
                networkChannelFactory,
                (
                        connectionResponse,
                        connectedChannel,
                        serverDetails,
                        connectionType,
                        connectionCapabilities,
                        multiplexerClient,
                        messageChannelListener,
                        maximumMessageSize) -> {
                    // Construct a channel from the server details.
                    final ConnectionInfo connectionInfo =
                            new ConnectionInfo(
                                    connectionType,
                                    connectionCapabilities,
                                    connectionResponse.getProtocolVersion(),
                                    Integer.MAX_VALUE);
                    // The codec deserialises incoming frames with a MessageToClientParser and
                    // limits messages to the maximumMessageSize given to the factory.
                    final WebSocketFrameCodec frameCodec = new WebSocketFrameCodec(
                            new WebSocketMessageDeserialiser(new MessageToClientParser()),
                            maximumMessageSize,
                            true);
                    // The message channel wraps the handshaken channel and sizes its output from
                    // the server details' output buffer size.
                    return new WebSocketMessageChannel(
                            connectedChannel,
                            connectionInfo,
                            frameCodec,
                            serverDetails.getOutputBufferSize(),
                            multiplexerClient,
                            messageChannelListener);
                },
                WebSocketOutboundHandshake.FACTORY,
                threadPools);
    }
    /* package */ ReverseSecondaryConnectorImpl(
            final NetworkChannelFactory networkChannelFactory,
            final ClientMessageChannelFactory messageChannelFactory,
            final OutboundHandshakeFactory handshakeFactory,
            final CommonThreadPools threadPools) {
        theNetworkChannelFactory = networkChannelFactory;
        theMessageChannelFactory = messageChannelFactory;
        theThreadPools = threadPools;
        theHandshakeFactory = handshakeFactory;
    }

    @Override
    public void start() {
        // The field is volatile so that a connect call on another thread sees the pool written
        // here.
        theBackgroundThreadPool = theThreadPools.getBackgroundThreadPool();
    }

    /**
     * Nothing to release: the thread pool is only borrowed from CommonThreadPools.
     */
    @Override
    public void stop() {
        // Do nothing
    }

    @Override
    public ConnectionHandshakeResult connect(
            final NetworkChannel networkChannel,
            final ServerDetails serverDetails,
            final NetworkContext networkContext,
            final ConnectionRequest connectionRequest,
            final ConnectionHandshakeEventListener listener,
            final int maximumMessageSize) throws IOException {

        DirectByteBufferPool buffers = networkContext.getBufferPool();
        ByteBuffer initialBuffer = buffers.provide(serverDetails.getInputBufferSize());
        try {

            // Unlike the primary connector, no new connection is opened; the supplied channel is
            // wrapped for the handshake.
            NetworkChannel channel = theNetworkChannelFactory
                    .createReverseChannel(serverDetails, initialBuffer, networkChannel);

            // The listener hears about the attempt, with the transport, before any handshake bytes
            // are exchanged.
            listener.onConnectionAttempt(serverDetails.getTransport());
            OutboundHandshake handshake = theHandshakeFactory.create(serverDetails, maximumMessageSize, theBackgroundThreadPool);
            ConnectionResponse connectionResponse = handshake.connect(channel, connectionRequest, initialBuffer);
            ResponseCode responseCode = connectionResponse.getCode();
            // Any response code whose isSuccess is true is accepted; others end the attempt via
            // the catch block below.
            if (!responseCode.isSuccess()) {
                throw new SessionEstablishmentException("Reverse client connection failed with " + responseCode);
            }
            // onConnection is reported only after the response code check passes.
            listener.onConnection();
            // The buffer and channel now belong to the result, which also carries the factory that
            // later builds the message channel.
            return new ConnectionHandshakeResult(channel, initialBuffer, connectionResponse, serverDetails, theMessageChannelFactory);
        } catch (Exception ex) {
            // Only Exceptions are caught here, so Errors propagate without this cleanup.
            buffers.release(initialBuffer);
            // The original networkChannel is closed here, not the wrapper created above.
            networkChannel.close();
            // The listener hears of the failure last, after the buffer and channel have been
            // released.
            listener.onFatalConnectionException();
            // The exception is rethrown as is, so SessionEstablishmentException and IOException
            // reach the caller unchanged.
            throw ex;
        }
    }

    /**
     * Package-private accessor for the factory that connect places in every result.
     */
    ClientMessageChannelFactory getMessageChannelFactory() {
        return theMessageChannelFactory;
    }
}
