package com.dortaria.diffusion.command.commands.control;

import com.dortaria.diffusion.conversation.ConversationId;

/**
 * A command value that carries the conversation (context) it belongs to.
 */
public interface ContextInjectable {

    /**
     * Return the conversation id that identifies the context of this value.
     *
     * @return the conversation id
     * @throws IllegalStateException if the value has no context
     */
    ConversationId getContext();
}
