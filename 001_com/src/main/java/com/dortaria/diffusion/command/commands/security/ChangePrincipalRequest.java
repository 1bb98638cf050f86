/*
 * Pairs a principal name with credentials as one request value, with equality, hashing and text
 * built from both fields.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to change the principal of the session.
 */
@Immutable
public final class ChangePrincipalRequest {

    private final String thePrincipal;
    private final Credentials theCredentials;

    /**
     * Constructor.
     *
     * @param principal the new principal
     * @param credentials the credentials
     */
    public ChangePrincipalRequest(String principal, Credentials credentials) {
        // Neither argument is checked. hashCode and equals go through Objects, so null fields
        // still hash and compare without throwing.
        thePrincipal = principal;
        theCredentials = credentials;
    }

    /**
     * @return the new principal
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

    @Override
    public int hashCode() {
        return Objects.hash(thePrincipal, theCredentials);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChangePrincipalRequest)) {
            return false;
        }
        final ChangePrincipalRequest other = (ChangePrincipalRequest) obj;
        // Two requests are equal only when both the principal and the credentials match, the
        // credentials by their own type's equals.
        return Objects.equals(thePrincipal, other.thePrincipal) &&
            Objects.equals(theCredentials, other.theCredentials);
    }

    @Override
    public String toString() {
        // The text includes the credentials' own toString output, so whatever that prints appears
        // in any string built from this request.
        return "ChangePrincipalRequest [" + thePrincipal + ", " + theCredentials + ']';
    }
}
