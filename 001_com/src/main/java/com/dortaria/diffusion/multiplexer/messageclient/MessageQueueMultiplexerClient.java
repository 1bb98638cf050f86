package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;

import net.jcip.annotations.ThreadSafe;

/**
 * A message channel multiplexer client with an outbound message queue.
 *
 */
@ThreadSafe
public interface MessageQueueMultiplexerClient extends MessageChannelMultiplexerClient {

    /**
     * Get the next available sequence token. The sequence token will be the current sequence token plus 1, less the size of the recovery buffer.
     *
     * @return the next available sequence token.
     */
    int getAvailableSequence();

    /**
     * Close the message channel and unregister the client.
     *
     * @param reconnect post close runnable.
     */
    void closeMessageChannelAndUnregister(Runnable reconnect);
}
