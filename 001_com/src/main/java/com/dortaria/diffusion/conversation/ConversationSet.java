package com.dortaria.diffusion.conversation;

import java.util.function.Consumer;

/**
 * The open conversations of one context, such as a session, keyed by
 * conversation id.
 */
public interface ConversationSet {

    /**
     * Opens a conversation.
     *
     * @param responseHandler receives the responses of the conversation
     * @return the id of the new conversation
     */
    ConversationId newConversation(ResponseHandler responseHandler);

    /**
     * Opens a conversation, passing its id to {@code onOpen} once it is
     * registered and before it is returned. If {@code onOpen} throws, the
     * conversation is removed and the exception rethrown.
     *
     * @param onOpen called with the id of the new conversation
     * @param responseHandler receives the responses of the conversation
     * @return the id of the new conversation
     */
    ConversationId newConversation(Consumer<ConversationId> onOpen, ResponseHandler responseHandler);

    /**
     * Passes a response to a conversation. The conversation ends if its
     * handler returns true or throws.
     *
     * @param id the conversation id
     * @param response the response
     * @throws NoSuchConversationException if the conversation is unknown or
     *         has finished
     */
    void respond(ConversationId id, Object response) throws NoSuchConversationException;

    /**
     * Passes a response to a conversation if it is still open, and otherwise
     * ignores it.
     *
     * @param id the conversation id
     * @param response the response
     */
    void respondIfPresent(ConversationId id, Object response);

    /**
     * Ends a conversation, notifying its handler with the reason. Unknown ids
     * are ignored.
     *
     * @param id the conversation id
     * @param reason the reason
     */
    void discard(ConversationId id, Throwable reason);

    /**
     * Ends every conversation with the reason, including any opened later.
     * Only the first call has an effect.
     *
     * @param reason the reason
     */
    void discardAll(Throwable reason);

    /**
     * Returns the approximate number of open conversations.
     *
     * @return the number of open conversations
     */
    int estimatedSize();
}
