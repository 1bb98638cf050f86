package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ParseMessageException;

/**
 * Handles the messages received on an {@link OutboundConnection}.
 */
public interface OutboundConnectionMessageHandler {

    /**
     * Handle a message from the server. Called on the inbound thread.
     *
     * @param message the message
     * @param connection the connection it arrived on
     * @throws ParseMessageException if the message cannot be understood
     */
    void handleMessage(Message message, OutboundConnection connection) throws ParseMessageException;
}
