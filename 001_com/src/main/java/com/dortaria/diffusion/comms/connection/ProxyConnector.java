package com.dortaria.diffusion.comms.connection;

import java.nio.channels.SocketChannel;

/**
 * Opens a connection to a server through a proxy.
 */
public interface ProxyConnector {

    /**
     * Connect to the proxy and ask it for a tunnel to the server.
     *
     * @param host the server host
     * @param port the server port
     * @return a blocking socket channel connected, through the proxy, to the server
     * @throws ConnectionException if the proxy could not be reached or refused the tunnel
     */
    SocketChannel sendConnectRequest(String host, int port) throws ConnectionException;
}
