package com.dortaria.diffusion.conversation;

/**
 * Creates conversation sets.
 */
public interface ConversationSetFactory {

    /**
     * Creates an empty conversation set.
     *
     * @param idGenerator allocates the ids of the set's conversations
     * @return the new conversation set
     */
    ConversationSet newConversationSet(ConversationIdGenerator idGenerator);
}
