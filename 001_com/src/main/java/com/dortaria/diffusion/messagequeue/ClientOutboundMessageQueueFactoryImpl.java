/*
 * Builds each client connection's outbound message queue from the given limits by wrapping an
 * OutboundMessageQueueImpl around an ArrayDeque.
 */
package com.dortaria.diffusion.messagequeue;

import java.util.ArrayDeque;

import net.jcip.annotations.Immutable;

/**
 * Creates {@link OutboundMessageQueueImpl} queues backed by an {@link ArrayDeque}.
 */
@Immutable
public final class ClientOutboundMessageQueueFactoryImpl implements ClientOutboundMessageQueueFactory {

    @Override
    public OutboundMessageQueue create(OutboundQueueConfiguration configuration) {
        // Each call makes a fresh deque, so queues never share storage.
        return new OutboundMessageQueueImpl(configuration, new ArrayDeque<>());
    }
}
