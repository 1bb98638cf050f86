package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;

import java.io.IOException;
import java.util.List;

/**
 * A factory for initializing {@link OutboundConnection} instances.
 *
 */
public interface OutboundConnectionFactory {

    /**
     * Connect a message channel to a server using one of the given endpoints.
     *
     * @param serverDetailsList the {@link ServerDetails} that represent a list
     *        of endpoints to connect to
     * @param connectionRequest the {@link ConnectionRequest}
     * @param handshakeEventListener the connection handshake event listener
     * @return {@link PendingConnection} the pending connection.
     *
     * @throws IOException when the connection could not be established
     * @throws AuthenticationException when the connection was established, but
     *         the server failed to authenticate the client
     */
    PendingConnection connectMessageChannel(
        List<ServerDetails> serverDetailsList,
        ConnectionRequest connectionRequest,
        ConnectionHandshakeEventListener handshakeEventListener
    ) throws IOException, AuthenticationException;

    /**
     * Connects a reverse message channel to an existing {@link NetworkChannel}
     * instance to be used as the parent for the reverse connection.
     *
     * @param serverDetails the server details used to connect to the reverse connection
     * @param connectionRequest the {@link ConnectionRequest}
     * @param handshakeEventListener the connection handshake event listener
     * @param networkChannel the {@link NetworkChannel} that will
     *        become the reverse connection parent
     * @return {@link PendingConnection} the pending connection.
     * @throws IOException when the channel can't be established
     * @throws AuthenticationException when auth fails
     */
    PendingConnection connectReverseMessageChannel(
        ServerDetails serverDetails,
        ConnectionRequest connectionRequest,
        ConnectionHandshakeEventListener handshakeEventListener,
        NetworkChannel networkChannel
    ) throws IOException, AuthenticationException;

    /**
     * A pending {@link OutboundConnection}.
     */
    interface PendingConnection {

        /**
         * @return the {@link ConnectionResponse}.
         */
        ConnectionResponse getResponse();

        /**
         * Initialize the {@link OutboundConnection}.
         *
         * @param outboundQueueConfiguration
         *            - the outbound queue configuration
         * @param recoveryBufferSize
         *            - the recovery buffer size.
         * @param connectionCallbacks
         *            - the connection callbacks.
         * @param messageHandler
         *            - the message handlers
         * @param inboundThreadKey
         *            - the inbound thread key used to execute inbound work
         * @return the {@link OutboundConnection} instance
         */
        OutboundConnection createConnection(
                OutboundQueueConfiguration outboundQueueConfiguration,
                int recoveryBufferSize,
                OutboundConnectionCallbacks connectionCallbacks,
                OutboundConnectionMessageHandler messageHandler,
                Object inboundThreadKey);

    }

}
