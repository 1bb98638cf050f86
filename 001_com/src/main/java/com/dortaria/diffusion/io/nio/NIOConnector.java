package com.dortaria.diffusion.io.nio;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Accepts connections on a server socket registered with a selector.
 */
public interface NIOConnector {

    /**
     * Set up a newly accepted connection.
     *
     * @param socketChannel the connection
     * @throws IOException if the connection cannot be set up
     */
    void channelSetup(SocketChannel socketChannel) throws IOException;

    /**
     * Stop accepting connections. Called when the selector stops.
     */
    void stop();
}
