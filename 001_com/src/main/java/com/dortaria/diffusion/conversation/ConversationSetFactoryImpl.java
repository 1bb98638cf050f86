/*
 * Supplies each caller with a new ConversationSetImpl.
 */
package com.dortaria.diffusion.conversation;

import net.jcip.annotations.Immutable;

/**
 * Creates {@link ConversationSetImpl} instances.
 */
@Immutable
public final class ConversationSetFactoryImpl implements ConversationSetFactory {

    @Override
    public ConversationSet newConversationSet(ConversationIdGenerator idGenerator) {
        // The caller's generator is passed straight through; none is created here.
        return new ConversationSetImpl(idGenerator);
    }
}
