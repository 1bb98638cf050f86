package com.dortaria.diffusion.messagequeue;

/**
 * Creates the outbound message queues of client connections.
 */
public interface ClientOutboundMessageQueueFactory {

    /**
     * @param configuration the limits of the queue
     * @return a new, empty queue
     */
    OutboundMessageQueue create(OutboundQueueConfiguration configuration);
}
