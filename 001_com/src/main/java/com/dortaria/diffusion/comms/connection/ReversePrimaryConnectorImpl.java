/*
 * Opens a reverse connection to a remote server and returns the connected channel and its input
 * buffer. connect borrows a buffer from the network context's pool, and doConnect creates a
 * network channel with it. doConnect then runs the outbound handshake with a reverse connection
 * request over that channel and checks the response code. connect returns the buffer to the pool
 * on any failure, and doConnect closes the channel it created before the exception reaches
 * connect. On success both the channel and the buffer pass into the result, so the caller takes
 * over releasing them.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.websocket.WebSocketOutboundHandshake;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Front end for connector framework, returns framework handles.
 */
@Immutable
public final class ReversePrimaryConnectorImpl implements ReversePrimaryConnector {

    private final CommonThreadPools theThreadPools;
    private final NetworkChannelFactory theNetworkChannelFactory;
    private final OutboundHandshakeFactory theOutboundHandshakeFactory;

    /**
     * Constructor.
     *
     * @param threadPools the thread pools to be used
     * @param networkChannelFactory the {@link NetworkChannelFactory} to be used
     */
    public ReversePrimaryConnectorImpl(
            final CommonThreadPools threadPools,
            final NetworkChannelFactory networkChannelFactory) {
        // The public constructor always uses the WebSocket handshake factory; the package
        // constructor lets another handshake factory be supplied.
        this(threadPools, networkChannelFactory, WebSocketOutboundHandshake.FACTORY);
    }

    /* package */ ReversePrimaryConnectorImpl(
            final CommonThreadPools threadPools,
            final NetworkChannelFactory networkChannelFactory,
            final OutboundHandshakeFactory handshakeFactory) {

        theThreadPools = threadPools;
        theNetworkChannelFactory = networkChannelFactory;
        theOutboundHandshakeFactory = handshakeFactory;
    }

    @Override
    public ReversePrimaryConnectionResult connect(
            final String remoteServerName,
            final String requestId,
            final String serverUUID,
            final ServerDetails serverDetails,
            final NetworkContext networkContext,
            final int maximumMessageSize) throws IOException {

        DirectByteBufferPool buffers = networkContext.getBufferPool();
        // The buffer is sized from the server's input buffer size, and the same buffer goes to
        // channel creation, the handshake and finally the result.
        ByteBuffer initialBuffer = buffers.provide(serverDetails.getInputBufferSize());
        try {
            return doConnect(
                    remoteServerName,
                    requestId,
                    serverUUID,
                    serverDetails,
                    networkContext,
                    maximumMessageSize,
                    initialBuffer);
        } catch (IOException e) {
            // Release buffer
            buffers.release(initialBuffer);
            // IOExceptions propagate unchanged; anything else, including runtime exceptions and
            // errors, is wrapped in a ConnectionException below after the same buffer release.
            throw e;
        } catch (Throwable t) {
            // Release buffer
            buffers.release(initialBuffer);
            throw new ConnectionException("Reverse connection exception", t);
        }
    }

    private ReversePrimaryConnectionResult doConnect(
            final String remoteServerName,
            final String requestId,
            final String serverUUID,
            final ServerDetails serverDetails,
            final NetworkContext networkContext,
            final int maximumMessageSize,
            final ByteBuffer initialBuffer
            ) throws IOException {

        // Make the underlying network connection.
        NetworkChannel networkChannel = theNetworkChannelFactory
                .createChannel(serverDetails, initialBuffer, networkContext);
        // From here on the channel exists, so every failure path closes it; if createChannel
        // itself throws there is nothing to close, and connect still releases the buffer.
        try {
            // Upgrade to WS
            OutboundHandshake handshake =
                    theOutboundHandshakeFactory.create(
                            serverDetails,
                            maximumMessageSize,
                            theThreadPools.getBackgroundThreadPool());

            // The request carries the remote server name, request id, server UUID and the current
            // protocol version.
            ReverseConnectionRequest request = new ReverseConnectionRequest(
                    remoteServerName,
                    requestId,
                    serverUUID,
                    ProtocolVersion.CURRENT_VERSION);

            ConnectionResponse connectionResponse = handshake.reverseConnect(
                    networkChannel,
                    request,
                    initialBuffer
                    );
            ResponseCode responseCode = connectionResponse.getCode();
            // Only REVERSE_CONNECTION_ACCEPTED counts as success here, unlike the secondary
            // connector, which accepts any code whose isSuccess is true.
            if (responseCode != ResponseCode.REVERSE_CONNECTION_ACCEPTED) {
                throw new ConnectionException("Reverse connection to " + serverDetails + " has failed with " + responseCode);
            }
        } catch (Throwable t) {
            // Catching Throwable and rethrowing it unchanged compiles in a method declaring only
            // IOException because of precise rethrow, so callers still see the original exception
            // type.
            networkChannel.close();
            // Pass exception up
            throw t;
        }
        // Reached only after acceptance; the channel and buffer are not released here because the
        // result now owns them.
        return new ReversePrimaryConnectionResult(
                networkChannel,
                initialBuffer,
                serverDetails);
    }

}
