package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to an authenticator to authenticate a session.
 */
@Immutable
public final class AuthenticatorRequest extends AbstractContextInjectable {

    private final String thePrincipal;
    private final Credentials theCredentials;
    private final Map<String, String> theSessionProperties;
    private final Map<String, String> theProposedProperties;

    /**
     * Constructor.
     *
     * @param context the conversation id
     * @param principal the principal
     * @param credentials the credentials
     * @param sessionProperties the current session properties
     * @param proposedProperties the properties the client proposes
     */
    public AuthenticatorRequest(ConversationId context,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties) {
        // The context may be null, as the base class allows.
        super(context);
        thePrincipal = principal;
        theCredentials = credentials;
        // Both maps are stored as passed, so a caller that later changes one also changes this
        // request's getters, equals and hashCode.
        theSessionProperties = sessionProperties;
        theProposedProperties = proposedProperties;
    }

    /**
     * @return the principal
     */
    public String getPrincipal() {
        return thePrincipal;
    }

    /**
     * @return the credentials
     */
    public Credentials getCredentials() {
        return theCredentials;
    }

    /**
     * @return the current session properties
     */
    public Map<String, String> getSessionProperties() {
        return theSessionProperties;
    }

    /**
     * @return the properties the client proposes
     */
    public Map<String, String> getProposedProperties() {
        return theProposedProperties;
    }

    @Override
    public int hashCode() {
        // Folds in the context's hash from the base class, matching equals, which also calls
        // super.
        return 31 * super.hashCode() + Objects.hash(thePrincipal, theCredentials, theSessionProperties, theProposedProperties);
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals has already checked that obj is the same class, so the cast cannot fail.
        if (!super.equals(obj)) {
            return false;
        }
        final AuthenticatorRequest other = (AuthenticatorRequest) obj;
        return Objects.equals(thePrincipal, other.thePrincipal) &&
            Objects.equals(theCredentials, other.theCredentials) &&
            Objects.equals(theSessionProperties, other.theSessionProperties) &&
            Objects.equals(theProposedProperties, other.theProposedProperties);
    }

    @Override
    public String toString() {
        // getContextUnchecked is used because getContext throws when there is no context.
        // Credentials print through their own toString, which for CredentialsImpl shows only the
        // type and length.
        return "AuthenticatorRequest [" + thePrincipal + ", " + theCredentials + ", " + theSessionProperties + ", " + theProposedProperties + ", " + getContextUnchecked() + ']';
    }
}
