package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.conversation.ConversationIdGenerator;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ConversationSetFactory;

import net.jcip.annotations.ThreadSafe;

/**
 * Creates the conversation sets of one session; they share the session's id generator, so a
 * replacement set never reuses a conversation id.
 */
@ThreadSafe
public final class SessionConversationSetFactory {

    private final ConversationSetFactory factory;
    private final ConversationIdGenerator idGenerator;

    /**
     * Constructor.
     *
     * @param factory the conversation set factory
     * @param idGenerator the session's id generator
     */
    public SessionConversationSetFactory(ConversationSetFactory factory, ConversationIdGenerator idGenerator) {
        this.factory = factory;
        this.idGenerator = idGenerator;
    }

    /**
     * @return a new conversation set
     */
    public ConversationSet newConversationSet() {
        // Passing the shared generator, not a fresh one, is what keeps conversation ids unique
        // when a set is replaced.
        return factory.newConversationSet(idGenerator);
    }
}
