/*
 * Immutable pairing of request receiver registration parameters with the conversation id of the
 * handler; equality, hashing and the string form use both fields.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to register a request receiver.
 */
@Immutable
public final class MessageReceiverControlRegistrationRequest {

    private final MessageReceiverControlRegistrationParameters theParameters;
    private final ConversationId theConversationId;

    /**
     * Constructor.
     *
     * @param parameters the registration parameters
     * @param conversationId the conversation of the handler
     */
    public MessageReceiverControlRegistrationRequest(MessageReceiverControlRegistrationParameters parameters, ConversationId conversationId) {
        // Both arguments are stored as given, with no null checks.
        theParameters = parameters;
        theConversationId = conversationId;
    }

    /**
     * @return the registration parameters
     */
    public MessageReceiverControlRegistrationParameters getParameters() {
        return theParameters;
    }

    /**
     * @return the conversation of the handler
     */
    public ConversationId getConversationId() {
        return theConversationId;
    }

    @Override
    public int hashCode() {
        // With parameters hash 2 and conversation hash 3, Objects.hash gives 31 * (31 + 2) + 3 =
        // 1026; a null field counts as 0.
        return Objects.hash(theParameters, theConversationId);
    }

    @Override
    public boolean equals(Object obj) {
        // As the class is final, this instanceof test keeps equals symmetric; Objects.equals
        // matches a null field only with null.
        if (!(obj instanceof MessageReceiverControlRegistrationRequest)) {
            return false;
        }
        final MessageReceiverControlRegistrationRequest other = (MessageReceiverControlRegistrationRequest) obj;
        return Objects.equals(theParameters, other.theParameters) &&
            Objects.equals(theConversationId, other.theConversationId);
    }

    @Override
    public String toString() {
        // Nests the parameters' toString, which lists the service, group, path and session
        // properties.
        return "MessageReceiverControlRegistrationRequest [" + theParameters + ", " + theConversationId + ']';
    }
}
