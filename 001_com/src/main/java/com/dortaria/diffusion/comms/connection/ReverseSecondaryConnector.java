package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;

import java.io.IOException;

/**
 * Interface to the reverse secondary connection framework.
 *
 */
public interface ReverseSecondaryConnector {

    /**
     * Connect.
     * @param networkChannel
     * @param serverDetails
     * @param networkContext
     * @param connectionRequest
     * @param listener
     * @param maximumMessageSize
     * @return the handshake result
     * @throws IOException
     */
    ConnectionHandshakeResult connect(
            NetworkChannel networkChannel,
            ServerDetails serverDetails,
            NetworkContext networkContext,
            ConnectionRequest connectionRequest,
            ConnectionHandshakeEventListener listener,
            int maximumMessageSize) throws IOException;
}
