/*
 * Pairs a server name with a request id as an immutable value, with equality, hashing and a
 * readable string over both fields.
 */
package com.dortaria.diffusion.servers;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Holder class for a secondary acceptor registration
 */
@Immutable
public class SecondaryAcceptorRegistration {

    private final String theServerName;
    private final String theRequestId;

    /**
     * Constructor.
     */
    public SecondaryAcceptorRegistration(String serverName, String requestId) {
        // equals calls equals directly on both fields of this instance, so values used in
        // comparisons are expected to be non-null.
        theServerName = serverName;
        theRequestId = requestId;
    }

    public String getServerName() {
        return theServerName;
    }

    public String getRequestId() {
        return theRequestId;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(theServerName, theRequestId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SecondaryAcceptorRegistration)) {
            return false;
        }
        final SecondaryAcceptorRegistration other = (SecondaryAcceptorRegistration) obj;
        return theServerName.equals(other.theServerName) &&
            theRequestId.equals(other.theRequestId);
    }

    @Override
    public String toString() {
        // Both fields appear as they are; a null shows as the text null.
        return "SecondaryAcceptorRegistration [Server Name=" + theServerName +
            ", Request Id=" + theRequestId + "]";
    }

}
