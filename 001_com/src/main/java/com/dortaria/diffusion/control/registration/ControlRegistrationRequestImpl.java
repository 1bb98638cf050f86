/*
 * Immutable pairing of control registration parameters with the conversation id of the handler;
 * both fields decide equality, hashing and the string form.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to register a control handler.
 */
@Immutable
public final class ControlRegistrationRequestImpl {

    private final ControlRegistrationParameters theParameters;
    private final ConversationId theConversationId;

    /**
     * Constructor.
     *
     * @param parameters the registration parameters
     * @param conversationId the conversation of the handler
     */
    public ControlRegistrationRequestImpl(ControlRegistrationParameters parameters, ConversationId conversationId) {
        // Arguments are stored unchecked, so null values are kept as given.
        theParameters = parameters;
        theConversationId = conversationId;
    }

    /**
     * @return the registration parameters
     */
    public ControlRegistrationParameters getParameters() {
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
        // Objects.hash over parameters and conversation id: hashes 2 and 3 give 31 * (31 + 2) + 3
        // = 1026.
        return Objects.hash(theParameters, theConversationId);
    }

    @Override
    public boolean equals(Object obj) {
        // The final class makes this instanceof test symmetric, and Objects.equals lets a null
        // field equal only another null.
        if (!(obj instanceof ControlRegistrationRequestImpl)) {
            return false;
        }
        final ControlRegistrationRequestImpl other = (ControlRegistrationRequestImpl) obj;
        return Objects.equals(theParameters, other.theParameters) &&
            Objects.equals(theConversationId, other.theConversationId);
    }

    @Override
    public String toString() {
        // The string form nests the parameters' own toString.
        return "ControlRegistrationRequestImpl [" + theParameters + ", " + theConversationId + ']';
    }
}
