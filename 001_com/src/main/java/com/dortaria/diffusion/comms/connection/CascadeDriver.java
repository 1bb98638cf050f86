package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.io.nio.NetworkContext;

import java.io.IOException;
import java.util.List;

/**
 * Attempts to connect to a list of servers, respecting downgrade rules.
 *
 *
 */
public interface CascadeDriver {

    /**
     * Attempts to connect to a list of servers, respecting downgrade rules.
     *
     * @param transports the details of possible transport types and endpoints
     * @param networkContext network context
     * @param connectionRequest the connection request to use for each server
     * @param listener listener for notable events during the connection establishment
     * @param maximumMessageSize maximum message size
     * @return connection response
     * @throws IOException if the client could not connect to any of the servers
     */
    ConnectionHandshakeResult connect(
        List<? extends ServerDetails> transports,
        NetworkContext networkContext,
        ConnectionRequest connectionRequest,
        ConnectionHandshakeEventListener listener,
        int maximumMessageSize) throws IOException;

    /**
     * Attempts to reconnect to a list of servers, respecting downgrade rules.
     *
     * @param transports the details of possible transport types and endpoints
     * @param networkContext network context
     * @param reconnectionRequest reconnection request
     * @param listener listener for notable events during the connection establishment
     * @param maximumMessageSize maximum message size
     * @return reconnection response
     * @throws IOException if the client could not connect to any of the servers
     */
    ConnectionHandshakeResult reconnect(
        List<? extends ServerDetails> transports,
        NetworkContext networkContext,
        ReconnectionRequest reconnectionRequest,
        ConnectionHandshakeEventListener listener,
        int maximumMessageSize) throws IOException;
}
