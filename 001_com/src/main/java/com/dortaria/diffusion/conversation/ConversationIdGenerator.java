package com.dortaria.diffusion.conversation;

import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

/**
 * Allocates conversation ids, unique within one generator. The sequence
 * starts at 1 and never yields the value of {@link ConversationId#ONEWAY_CID}.
 */
@ThreadSafe
public final class ConversationIdGenerator {

    /**
     * Starts at the one-way value, 0, so the first id handed out is 1.
     */
    private final AtomicLong lastId = new AtomicLong(ConversationId.ONEWAY_CID.getId());

    /**
     * Creates the next conversation id.
     *
     * @return a new conversation id
     */
    public ConversationId create() {
        long id;
        do {
            id = lastId.incrementAndGet();
        }
        while (id == ConversationId.ONEWAY_CID.getId());
        return new ConversationId(id);
    }
}
