package com.dortaria.diffusion.message;

/**
 * Sends messages to the other side of a connection.
 */
@FunctionalInterface
public interface Sender {

    /**
     * Send a message.
     *
     * @param message the message
     */
    void send(Message message);
}
