package com.dortaria.diffusion.command.commands.control.authentication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The decision of an authenticator: deny, abstain, or allow with properties to add or change.
 */
@Immutable
public final class AuthenticatorResponse {

    /**
     * The kinds of decision.
     */
    public enum Decision {
        /** Deny the session. */
        DENY,
        /** Leave the decision to the next authenticator. */
        ABSTAIN,
        /** Allow the session. */
        ALLOW
    }

    /**
     * Deny the session.
     */
    public static final AuthenticatorResponse DENY = new AuthenticatorResponse(Decision.DENY, null);

    /**
     * Abstain.
     */
    public static final AuthenticatorResponse ABSTAIN = new AuthenticatorResponse(Decision.ABSTAIN, null);

    /**
     * The serialiser writes this decision's ordinal, so the declared order DENY, ABSTAIN, ALLOW is
     * part of the encoding.
     */
    private final Decision theDecision;
    /**
     * Null for DENY and ABSTAIN. For ALLOW it is an unmodifiable copy taken at construction.
     */
    private final Map<String, String> theProperties;

    private AuthenticatorResponse(Decision decision, Map<String, String> properties) {
        theDecision = decision;
        theProperties = properties;
    }

    /**
     * Allow the session.
     *
     * @param properties the session properties to add or change
     * @return the response
     */
    public static AuthenticatorResponse allow(Map<String, String> properties) {
        // Copying before wrapping means later changes to the caller's map have no effect. A null
        // map fails in the HashMap constructor.
        return new AuthenticatorResponse(Decision.ALLOW, Collections.unmodifiableMap(new HashMap<>(properties)));
    }

    /**
     * @return the decision
     */
    public Decision getDecision() {
        return theDecision;
    }

    /**
     * @return the properties to add or change; null unless the decision is ALLOW
     */
    public Map<String, String> getProperties() {
        return theProperties;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theDecision, theProperties);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AuthenticatorResponse)) {
            return false;
        }
        final AuthenticatorResponse other = (AuthenticatorResponse) obj;
        // Null-safe comparison because DENY and ABSTAIN have null properties.
        return theDecision == other.theDecision && Objects.equals(theProperties, other.theProperties);
    }

    @Override
    public String toString() {
        return theProperties == null ? theDecision.toString() : theDecision + " " + theProperties;
    }
}
