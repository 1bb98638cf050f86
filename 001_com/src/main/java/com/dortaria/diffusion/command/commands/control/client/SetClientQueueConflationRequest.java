/*
 * Holds a session id and a conflation flag as one immutable value, with equality, hashing and text
 * form all derived from both fields. Two requests are equal only when the session ids are equal by
 * their own equals and the flags match.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to set queue conflation for a session.
 */
@Immutable
public final class SetClientQueueConflationRequest {

    /**
     * May be null: equals, hashCode and toString all go through null-tolerant paths
     * (Objects.equals, Objects.hash and string concatenation).
     */
    private final InternalSessionId theSessionId;
    private final boolean theConflate;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param conflate whether to conflate
     */
    public SetClientQueueConflationRequest(InternalSessionId sessionId, boolean conflate) {
        theSessionId = sessionId;
        theConflate = conflate;
    }

    /**
     * @return the session id
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * @return whether to conflate
     */
    public boolean isConflate() {
        return theConflate;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSessionId, theConflate);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also returns false for null, so equals(null) yields false without a separate
        // check.
        if (!(obj instanceof SetClientQueueConflationRequest)) {
            return false;
        }
        final SetClientQueueConflationRequest other = (SetClientQueueConflationRequest) obj;
        return Objects.equals(theSessionId, other.theSessionId) &&
            theConflate == other.theConflate;
    }

    @Override
    public String toString() {
        return "SetClientQueueConflationRequest [" + theSessionId + ", " + theConflate + ']';
    }
}
