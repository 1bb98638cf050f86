package com.dortaria.diffusion.message;

import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.Immutable;

/**
 * This interface is provided by connectors with a MessageChannel.
 *
 */
public interface MessageChannelListener extends MessageConsumer {

    /**
     * Should be called when received messages have been processed.
     * @param inbound the number of inbound request messages received
     * @param inboundBilled the number of billed inbound messages in the batch
     * @param bytesRead the number of bytes read
     */
    @InboundThreadOnly
    void updateInboundStatistics(int inbound, int inboundBilled, int bytesRead);

    /**
     * Result of a MessageChannel sending a message.
     */
    enum SendResult {
        /**
         * There is nothing more to send.
         */
        QUEUE_DRAINED,

        /**
         * There are more messages waiting to be sent.
         */
        MESSAGES_PENDING,

        /**
         * The MessageChannel requested an abort.
         */
        ABORT
    }

    /**
     * Should be called when messages have been sent.
     * <p>
     * Must be called on the MultiplexerThread.
     *
     * @param multiplexerState for managing direct byte buffer resources and access to
     *        multiplexer operations that effect all channels
     * @param result the result of sending the messages
     * @param outbound the number of outbound response messages sent
     * @param outboundBilled the number of billed outbound messages sent
     * @param bytesWritten the number of bytes written
     * @param startTimeMs the time that the system began sending the outbound messages.
     */
    @MultiplexerOnly
    void messageSendComplete(
        MultiplexerState multiplexerState,
        SendResult result,
        int outbound,
        int outboundBilled,
        int bytesWritten,
        long startTimeMs);

    /**
     * Called when a channel has been closed.
     * @param reason reason for close
     * @param cause cause or null
     */
    void messageChannelClosed(MessageChannelClosedReason reason, Throwable cause);

    /**
     * @return the {@code Object} that should be used to compute the inbound
     *         thread-affinity for the client.
     */
    Object inboundThreadAffinityKey();

    /** null implementation of interface */
    @Immutable
    class NullMessageChannelListener implements MessageChannelListener {

        /**
         * Every callback is empty, so events that reach a channel after its listener is removed
         * are discarded instead of needing null checks.
         */
        @Override
        public void messageReceived(Message message) {
        }

        @Override
        public void updateInboundStatistics(int inbound, int inboundBilled, int bytesRead) {
        }

        @Override
        public void messageSendComplete(
                MultiplexerState multiplexerState,
                SendResult result,
                int mps,
                int billedMps,
                int bytesWritten,
                long startTimeMs) {
        }

        @Override
        public void messageChannelClosed(MessageChannelClosedReason reason, Throwable cause) {
        }

        /**
         * Each instance is its own affinity key, so separate null listeners never share a key; a
         * shared instance gives one key to all its users.
         */
        @Override
        public Object inboundThreadAffinityKey() {
            return this;
        }
    }
}
