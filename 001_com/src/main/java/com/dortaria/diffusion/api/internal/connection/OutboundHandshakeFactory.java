package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.comms.connection.OutboundHandshake;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Creates the handshake for a connection to a server.
 */
@FunctionalInterface
public interface OutboundHandshakeFactory {

    /**
     * @param serverDetails the server to connect to
     * @param maximumMessageSize the maximum message size
     * @param backgroundThreadPool the pool used for handshake timeouts
     * @return the handshake
     */
    OutboundHandshake create(
        ServerDetails serverDetails,
        int maximumMessageSize,
        ScheduledExecutorService backgroundThreadPool);
}
