package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClient;

/**
 * Creates the message channel of a client connection once the handshake has completed.
 */
@FunctionalInterface
public interface ClientMessageChannelFactory {

    /**
     * Create a message channel.
     *
     * @param response the connection response
     * @param channel the connected network channel
     * @param serverDetails the server connected to
     * @param connectionType the connection type
     * @param capabilities the client capabilities
     * @param multiplexerClient the multiplexer client feeding the channel
     * @param listener the listener for the channel
     * @param maximumMessageSize the maximum inbound message size
     * @return the message channel
     */
    MessageChannel create(
        ConnectionResponse response,
        NetworkChannel channel,
        ServerDetails serverDetails,
        InternalConnectionType connectionType,
        ConnectionCapabilities capabilities,
        MessageQueueMultiplexerClient multiplexerClient,
        MessageChannelListener listener,
        int maximumMessageSize);
}
