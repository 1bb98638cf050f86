/*
 * Pairs registration parameters with the handler's conversation as an immutable value; equality,
 * hashing and the string form all use both parts.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to register a topic control handler.
 */
@Immutable
public final class TopicControlRegistrationRequest {

    /**
     * Compared by value, so requests whose service, group and path are equal match here.
     */
    private final TopicControlRegistrationParameters theParameters;
    private final ConversationId theConversationId;

    /**
     * Constructor.
     *
     * @param parameters the registration parameters
     * @param conversationId the conversation of the handler
     */
    public TopicControlRegistrationRequest(TopicControlRegistrationParameters parameters, ConversationId conversationId) {
        theParameters = parameters;
        theConversationId = conversationId;
    }

    /**
     * @return the registration parameters
     */
    public TopicControlRegistrationParameters getParameters() {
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
        // Built from the same two fields that equals compares, so equal requests hash alike; null
        // fields are accepted.
        return Objects.hash(theParameters, theConversationId);
    }

    @Override
    public boolean equals(Object obj) {
        // Also rejects null; because the class is final, no subclass can make this comparison
        // asymmetric.
        if (!(obj instanceof TopicControlRegistrationRequest)) {
            return false;
        }
        final TopicControlRegistrationRequest other = (TopicControlRegistrationRequest) obj;
        return Objects.equals(theParameters, other.theParameters) &&
            Objects.equals(theConversationId, other.theConversationId);
    }

    @Override
    public String toString() {
        return "TopicControlRegistrationRequest [" + theParameters + ", " + theConversationId + ']';
    }
}
