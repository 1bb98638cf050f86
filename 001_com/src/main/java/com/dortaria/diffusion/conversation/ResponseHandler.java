package com.dortaria.diffusion.conversation;

/**
 * Receives the responses of one conversation and its end.
 *
 * <p>
 * A conversation set calls a handler for one conversation at a time.
 */
public interface ResponseHandler {

    /**
     * Called with each response of the conversation.
     *
     * @param id the conversation id
     * @param response the response
     * @return true if the conversation is complete and no further responses
     *         are expected, false to keep it open
     */
    boolean onResponse(ConversationId id, Object response);

    /**
     * Called once if the conversation is discarded before it completes.
     *
     * @param id the conversation id
     * @param reason the reason for the discard
     */
    void onDiscard(ConversationId id, Throwable reason);
}
