package com.dortaria.diffusion.messagequeue;

/**
 * The numbers describing an outbound message queue, readable from any thread.
 */
public interface OutboundMessageQueueNumbers {

    /**
     * @return the number of messages queued
     */
    int size();

    /**
     * @return the largest number of messages queued at once
     */
    int getLargestSize();

    /**
     * @return the configured maximum number of messages
     */
    int getMaximumSize();

    /**
     * @return the number of messages taken from the queue, modulo resets by recovery
     */
    int getSequence();
}
