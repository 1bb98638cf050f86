/*
 * Value naming the session to close, carrying only the session id; equality, hash code and string
 * form all derive from that one field.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to close a session.
 */
@Immutable
public final class CloseClientRequest {

    private final InternalSessionId theSessionId;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     */
    public CloseClientRequest(InternalSessionId sessionId) {
        theSessionId = sessionId;
    }

    /**
     * @return the session id
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    @Override
    public int hashCode() {
        // Objects.hash over one field gives 31 plus the id's hash, or 31 when the id is null.
        return Objects.hash(theSessionId);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CloseClientRequest)) {
            return false;
        }
        final CloseClientRequest other = (CloseClientRequest) obj;
        // Objects.equals makes two requests with null ids compare equal.
        return Objects.equals(theSessionId, other.theSessionId);
    }

    @Override
    public String toString() {
        return "CloseClientRequest [" + theSessionId + ']';
    }
}
