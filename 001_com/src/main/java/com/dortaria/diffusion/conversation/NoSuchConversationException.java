package com.dortaria.diffusion.conversation;

/**
 * Thrown when a response is given for a conversation that is unknown or has
 * already finished.
 */
public final class NoSuchConversationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param id the id of the missing conversation
     */
    public NoSuchConversationException(ConversationId id) {
        // The id is formatted through ConversationId.toString, so it appears as an unsigned
        // number.
        super("No conversation with id " + id);
    }
}
