/*
 * Immutable pairing of authenticator registration parameters with the conversation id of the
 * handler registering them. Equality, hashing and the string form cover both fields.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to register an authenticator.
 */
@Immutable
public final class AuthenticatorRegistrationRequest {

    private final AuthenticatorRegistrationParameters theParameters;
    private final ConversationId theConversationId;

    /**
     * Constructor.
     *
     * @param parameters the registration parameters
     * @param conversationId the conversation of the handler
     */
    public AuthenticatorRegistrationRequest(AuthenticatorRegistrationParameters parameters, ConversationId conversationId) {
        // Neither argument is checked, so null parameters or a null conversation id can be held
        // and compared.
        theParameters = parameters;
        theConversationId = conversationId;
    }

    /**
     * @return the registration parameters
     */
    public AuthenticatorRegistrationParameters getParameters() {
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
        // 1026.
        return Objects.hash(theParameters, theConversationId);
    }

    @Override
    public boolean equals(Object obj) {
        // Because the class is final, this instanceof test keeps equality symmetric, and
        // Objects.equals lets a null field match only null.
        if (!(obj instanceof AuthenticatorRegistrationRequest)) {
            return false;
        }
        final AuthenticatorRegistrationRequest other = (AuthenticatorRegistrationRequest) obj;
        return Objects.equals(theParameters, other.theParameters) &&
            Objects.equals(theConversationId, other.theConversationId);
    }

    @Override
    public String toString() {
        return "AuthenticatorRegistrationRequest [" + theParameters + ", " + theConversationId + ']';
    }
}
