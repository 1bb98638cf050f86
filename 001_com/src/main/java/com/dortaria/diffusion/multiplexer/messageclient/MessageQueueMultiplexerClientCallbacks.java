package com.dortaria.diffusion.multiplexer.messageclient;

/**
 * Callbacks from a multiplexer client with an outbound message queue to its owner.
 */
public interface MessageQueueMultiplexerClientCallbacks {

    /**
     * @return the time in milliseconds the peer may take to reconnect; messages are kept for
     *     recovery only when this is positive
     */
    long getReconnectPeriod();
}
