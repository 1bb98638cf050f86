package com.dortaria.diffusion.message;

import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Supplies the outbound messages a {@link MessageChannel} sends.
 */
@MultiplexerOnly
public interface MessageChannelFeeder {

    /**
     * @return the next message without removing it, or null if there is none
     */
    Message peekMessage();

    /**
     * @return the next message, removed, or null if there is none
     */
    Message pollMessage();

    /**
     * @param writeThresholdBytes the number of bytes worth writing at once
     * @return true if sending may wait for more messages
     */
    boolean delaySend(int writeThresholdBytes);
}
