package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Defines an outbound {@link com.dortaria.diffusion.message.Message
 * Message} queue. The "ins" and the "outs" of the queue are intended for
 * the multiplexer thread.
 *
 */
public interface OutboundMessageQueue extends OutboundMessageQueueNumbers,
    Iterable<Message> {

    /**
     * The result of trying to queue a message.
     */
    public enum QueueResult {
        /**
         * The message was accepted by the queue.
         */
        ACCEPTED,
        /**
         * The queue is currently full.
         */
        QUEUE_FULL,
        /**
         * The message is too large to be queued by any outbound queue.
         * It should be deleted.
         */
        MESSAGE_TOO_LARGE,
    }

    /**
     * Queue a message. The result indicates whether the queue was full
     * and the message could not be accepted. The message will have been
     * successfully queued whatever the result.
     *
     * @param message the message to queue
     * @return the result; the message has been queued whatever the result.
     */
    @MultiplexerOnly
    QueueResult queue(Message message);

    /**
     * Return the first message on the queue and remove it.
     * @return the message, or null if there weren't any.
     */
    @MultiplexerOnly
    Message poll();

    /**
     * Return the first message on the queue without removing it.
     * @return the message, or null if there are no messages.
     */
    @MultiplexerOnly
    Message peek();

    /**
     * Reconfigure the queue.
     * @param configuration What to do
     */
    @MultiplexerOnly
    void reconfigure(OutboundQueueConfiguration configuration);

    /**
     * Make this queue empty, discarding all messages.
     */
    @MultiplexerOnly
    void clear();

    /**
     * Determine whether this queue has space for another message.
     * @param message The message to queue
     * @return true if the message can be queued without discarding
     *     anything; false otherwise
     */
    @MultiplexerOnly
    boolean hasCapacityFor(Message message);

    /**
     * Do we have any messages?
     * @return true if we have, false if not.
     */
    @MultiplexerOnly
    boolean hasAvailableMessages();

    /**
     * The summary counters are not fully threadsafe and may change while
     * the summary is built. It is intended to give useful monitoring info
     * without taking a lock or doing much work.
     *
     * @return A summary.
     */
    @MultiplexerOnly
    String createSummary();

    /**
     * Describes which limit of the queue has overflowed.
     * @return a description of the overflow type.
     */
    String describeOverflow();

    /**
     * @return The total queued bytes
     */
    @MultiplexerOnly
    long bytesQueued();

    /**
     * Returns <code>true</code> if we can send delayable messages now.
     */
    @MultiplexerOnly
    boolean canDelaySend();

    /**
     * Set the sequence.
     *
     * This should be a volatile or use fence.
     *
     * @param s The sequence
     */
    @MultiplexerOnly
    void setSequence(int s);

    /**
     * Add to the sequence.
     * @param numberOfMessages How much to add
     */
    @MultiplexerOnly
    void addToSequence(int numberOfMessages);

    /**
     * @return the current configuration.
     */
    @MultiplexerOnly
    OutboundQueueConfiguration getConfiguration();
}
