package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;

import java.nio.channels.SocketChannel;

import net.jcip.annotations.Immutable;

/**
 * Socket channel factory service.
 *
 */
@Immutable
/* package */ interface SocketChannelFactory {
    /**
     * Open a connection to the indicated service.
     * @param socketDetails the socket details
     * @return the opened connected channel
     * @throws ConnectionException if a connection fails
     */
    SocketChannel connect(
            final ServerDetails socketDetails) throws ConnectionException;
}
