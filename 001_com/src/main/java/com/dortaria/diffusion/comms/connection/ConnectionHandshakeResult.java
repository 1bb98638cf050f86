package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * The result of the Diffusion connection handshake.
 *
 */
@Immutable
public final class ConnectionHandshakeResult {

    /**
     * References are stored exactly as passed, with no null checks and no copying. The result is
     * only shallowly immutable: the ByteBuffer and channel stay mutable.
     */
    private final NetworkChannel channel;
    private final ByteBuffer initialBuffer;
    private final ConnectionResponse connectionResponse;
    private final ServerDetails serverDetails;
    private final ClientMessageChannelFactory messageChannelFactory;

    /**
     * Constructor.
     *
     * @param channel the channel
     * @param initialBuffer the initial buffer
     * @param response the connection response
     * @param serverDetails the server details used to obtain the connection
     * @param messageChannelFactory a {@link ClientMessageChannelFactory}
     */
    public ConnectionHandshakeResult(
        NetworkChannel channel,
        ByteBuffer initialBuffer,
        ConnectionResponse response,
        ServerDetails serverDetails,
        ClientMessageChannelFactory messageChannelFactory) {

        this.channel = channel;
        this.initialBuffer = initialBuffer;
        this.connectionResponse = response;
        this.serverDetails = serverDetails;
        this.messageChannelFactory = messageChannelFactory;
    }

    /**
     * @return the {@link NetworkChannel} created during the handshake
     */
    public NetworkChannel getChannel() {
        return channel;
    }

    /**
     * @return the initial buffer
     */
    public ByteBuffer getInitialBuffer() {
        // This returns the same buffer given to the constructor. Reading from it moves the
        // position seen by every other holder of this result.
        return initialBuffer;
    }

    /**
     * @return The {@link ConnectionResponse} returned as part of the handshake
     */
    public ConnectionResponse getConnectionResponse() {
        return connectionResponse;
    }

    /**
     * Return the {@link ServerDetails} of the connection.
     *
     * @return the {@link ServerDetails} of the connection.
     */
    public ServerDetails getServerDetails() {
        // These are the server details the handshake actually connected with. The pending
        // connection passes them on as the connection's server details.
        return serverDetails;
    }

    /**
     * @return factory used to create message client channels
     */
    public ClientMessageChannelFactory getMessageChannelFactory() {
        return messageChannelFactory;
    }

}
