package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * The multiplexer-thread side of a client that sends an outbound message queue on a message
 * channel.
 */
@MultiplexerOnly
public interface MessageQueueMultiplexerState {

    /**
     * @return the outbound message queue
     */
    OutboundMessageQueue getMessageQueue();

    /**
     * Queue a message and schedule the client for processing.
     *
     * @param multiplexerState the multiplexer state
     * @param message the message
     * @return false if the message was dropped or the queue overflowed
     */
    boolean sendMessage(MultiplexerState multiplexerState, Message message);

    /**
     * Set the channel the queued messages are sent on.
     *
     * @param state the multiplexer state
     * @param newChannel the channel, or null
     */
    void setMessageChannel(MultiplexerState state, MessageChannel newChannel);
}
