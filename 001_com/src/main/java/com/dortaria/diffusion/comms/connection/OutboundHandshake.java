package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Interface implemented by the connection establishment protocol.
 */
public interface OutboundHandshake {
    /**
     * Perform connection handshake.
     *
     * @param channel    channel to connect
     * @param request    the connection request
     * @param readBuffer the client input buffer
     * @return the connection response
     * @throws IOException on error in protocol
     */
    ConnectionResponse connect(NetworkChannel channel, ConnectionRequest request, ByteBuffer readBuffer) throws IOException;

    /**
     * Perform reconnection handshake.
     *
     * @param channel    channel to connect
     * @param request    the reconnection request
     * @param readBuffer the client input buffer
     * @return the reconnection response
     * @throws IOException on error in protocol
     */
    ConnectionResponse reconnect(NetworkChannel channel, ReconnectionRequest request, ByteBuffer readBuffer) throws IOException;

    /**
     * Perform reverse connection handshake.
     *
     * @param channel    channel to connect
     * @param request    the connection request
     * @param readBuffer the client input buffer
     * @return the connection response
     * @throws IOException on error in protocol
     */
    ConnectionResponse reverseConnect(NetworkChannel channel, ReverseConnectionRequest request, ByteBuffer readBuffer)
        throws IOException;
}
