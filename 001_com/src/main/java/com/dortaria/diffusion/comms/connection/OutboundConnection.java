package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * A client connection to a server.
 */
public interface OutboundConnection {

    /**
     * @return the response to the last connection or reconnection
     */
    ConnectionResponse getResponse();

    /**
     * Queue a message for the server.
     *
     * @param message the message
     */
    void sendMessage(Message message);

    /**
     * Close the connection, asking the server to close it first.
     */
    void close();

    /**
     * Close the connection at once, without the close handshake.
     */
    void abort();

    /**
     * Close the current message channel; the connection is then lost.
     *
     * @param reason the reason
     * @param cause the cause, may be null
     */
    void closeConnection(MessageChannelClosedReason reason, Throwable cause);

    /**
     * Reconnect a lost connection. Blocks until the handshake completes.
     *
     * @param onConnection called with the response once reconnected
     * @throws IOException if the reconnection failed
     */
    void reconnect(Consumer<ConnectionResponse> onConnection) throws IOException;
}
