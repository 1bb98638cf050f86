package com.dortaria.diffusion.message;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Traces the messages sent by a thread: each message written is appended to a per-thread list,
 * which is logged at trace level when the batch has been written.
 */
@ThreadSafe
public final class MessageLogger {

    private static final Logger LOG = LoggerFactory.getLogger(MessageLogger.class);

    /**
     * One builder per thread, so concurrent writers keep separate batches without locking.
     */
    private static final ThreadLocal<StringBuilder> MESSAGES = ThreadLocal.withInitial(StringBuilder::new);

    private MessageLogger() {
    }

    /**
     * Record a message written in the current batch.
     *
     * @param message the message
     */
    public static void appendMessage(Message message) {
        // Nothing is recorded while trace is off, so the message's toString is never called then.
        if (LOG.isTraceEnabled()) {
            final StringBuilder messages = MESSAGES.get();
            if (messages.length() > 0) {
                messages.append(", ");
            }
            messages.append(message);
        }
    }

    /**
     * Log the current batch and start a new one.
     *
     * @param feeder where the messages came from
     * @param messageCount the number of messages in the batch
     */
    public static void logMessages(MessageChannelFeeder feeder, int messageCount) {
        if (LOG.isTraceEnabled()) {
            final StringBuilder messages = MESSAGES.get();
            LOG.trace("{} sent {} messages: {}", feeder, messageCount, messages);
            // Clearing keeps the builder for the next batch on this thread.
            messages.setLength(0);
        }
    }
}
