package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.io.nio.NetworkContext;

import java.io.IOException;

/**
 * The connector used to establish a "reverse" primary connection over which control messages are sent (alongside
 * messages to subscribed topics). The connection is so-called because the initial connection is initiated by the
 * Server.
 */
public interface ReversePrimaryConnector {
    /**
     * Attempt connection over the network.
     *
     * @param reversePrimaryId the unique identifier for this reverse primary connection
     * @param serverName the hostname of the server
     * @param path the context path of the server
     * @param serverDetails the details of the server to which to connect
     * @param networkContext the network context to use
     * @param maximumMessageSize maximum size of a message that may be transmitted
     * @return the channel used for messages, plus any information the client has read
     * so far from the network
     * @throws IOException on connection failure
     */
    ReversePrimaryConnectionResult connect(
        String reversePrimaryId,
        String serverName,
        String path,
        ServerDetails serverDetails,
        NetworkContext networkContext,
        int maximumMessageSize) throws IOException;
}
