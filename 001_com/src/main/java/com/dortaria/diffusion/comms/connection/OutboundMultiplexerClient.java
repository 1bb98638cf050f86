package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.messageclient.AbstractMessageQueueMultiplexerClient;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClientCallbacks;

import net.jcip.annotations.ThreadSafe;

/**
 * The multiplexer client of an {@link OutboundConnection}: it feeds the connection's outbound
 * queue to its message channel. The public operations are carried out in the multiplexer thread.
 */
@ThreadSafe
final class OutboundMultiplexerClient
    extends AbstractMessageQueueMultiplexerClient<Multiplexer, MessageQueueMultiplexerClientCallbacks> {

    /**
     * Constructor.
     *
     * @param multiplexer the multiplexer
     * @param callbacks the client callbacks
     * @param messageQueue the outbound message queue
     * @param recoveryBufferSize the number of sent messages kept for recovery
     */
    OutboundMultiplexerClient(
        Multiplexer multiplexer,
        MessageQueueMultiplexerClientCallbacks callbacks,
        OutboundMessageQueue messageQueue,
        int recoveryBufferSize) {
        // The superclass takes the queue and recovery buffer size before the callbacks.
        super(multiplexer, messageQueue, recoveryBufferSize, callbacks);
    }

    /**
     * Start feeding a newly connected message channel.
     *
     * @param messageChannel the channel
     */
    void completeConnection(MessageChannel messageChannel) {
        // Queued rather than applied at once, so the channel is set in the multiplexer thread, in
        // order with the other events of this client.
        enqueueEvent(state -> setMessageChannel(state, messageChannel));
    }

    /**
     * Restart the outbound sequence after the server lost messages.
     */
    void resetClientSequence() {
        // The outbound sequence and the recovery buffer are reset in one event, so they are never
        // seen out of step.
        enqueueEvent(state -> resetOutboundSequenceAndRecoveryBuffer());
    }

    /**
     * Requeue the sent messages the server did not receive.
     *
     * @param serverLastSequence the sequence of the last message the server received
     */
    void recoverMessages(int serverLastSequence) {
        // This calls the inherited two-argument recoverMessages. The sequence is captured now and
        // used when the event runs.
        enqueueEvent(state -> recoverMessages(state, serverLastSequence));
    }
}
