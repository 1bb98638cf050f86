package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Request to change the roles of a session.
 */
@Immutable
public final class ChangeAuthorisationRolesRequest {

    /**
     * Identifies a single session, where ChangeAuthorisationRolesFilterRequest selects sessions by
     * filter.
     */
    private final InternalSessionId theSessionId;
    /**
     * The sets are stored as given, not copied, so the caller must not change them afterwards.
     * Equals and hashCode depend on their contents.
     */
    private final Set<String> theRolesToRemove;
    private final Set<String> theRolesToAdd;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param rolesToRemove the roles to remove
     * @param rolesToAdd the roles to add
     */
    public ChangeAuthorisationRolesRequest(InternalSessionId sessionId,
        Set<String> rolesToRemove,
        Set<String> rolesToAdd) {
        // No null checks are made. Equals and hashCode tolerate null fields.
        theSessionId = sessionId;
        theRolesToRemove = rolesToRemove;
        theRolesToAdd = rolesToAdd;
    }

    /**
     * @return the session id
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * @return the roles to remove
     */
    public Set<String> getRolesToRemove() {
        return theRolesToRemove;
    }

    /**
     * @return the roles to add
     */
    public Set<String> getRolesToAdd() {
        return theRolesToAdd;
    }

    @Override
    public int hashCode() {
        // Set hashing ignores iteration order, which keeps it consistent with equals.
        return Objects.hash(theSessionId, theRolesToRemove, theRolesToAdd);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChangeAuthorisationRolesRequest)) {
            return false;
        }
        final ChangeAuthorisationRolesRequest other = (ChangeAuthorisationRolesRequest) obj;
        return Objects.equals(theSessionId, other.theSessionId) &&
            Objects.equals(theRolesToRemove, other.theRolesToRemove) &&
            Objects.equals(theRolesToAdd, other.theRolesToAdd);
    }

    @Override
    public String toString() {
        return "ChangeAuthorisationRolesRequest [" + theSessionId + ", " + theRolesToRemove + ", " + theRolesToAdd + ']';
    }
}
