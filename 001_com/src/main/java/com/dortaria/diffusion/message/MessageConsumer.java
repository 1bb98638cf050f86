package com.dortaria.diffusion.message;

/**
 * Receives messages.
 */
public interface MessageConsumer {

    /**
     * Called for each message received.
     *
     * @param message the message
     */
    void messageReceived(Message message);
}
