package com.dortaria.diffusion.command.commands.control.client;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Request to change the roles of the sessions a filter selects.
 */
@Immutable
public final class ChangeAuthorisationRolesFilterRequest {

    private final String theFilter;
    /**
     * The sets are stored as given, not copied, so the caller must not change them afterwards.
     * Equals and hashCode depend on their contents.
     */
    private final Set<String> theRolesToRemove;
    private final Set<String> theRolesToAdd;

    /**
     * Constructor.
     *
     * @param filter the session filter
     * @param rolesToRemove the roles to remove
     * @param rolesToAdd the roles to add
     */
    public ChangeAuthorisationRolesFilterRequest(String filter,
        Set<String> rolesToRemove,
        Set<String> rolesToAdd) {
        // No null checks are made. Equals and hashCode tolerate null fields.
        theFilter = filter;
        theRolesToRemove = rolesToRemove;
        theRolesToAdd = rolesToAdd;
    }

    /**
     * @return the session filter
     */
    public String getFilter() {
        return theFilter;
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
        // Set equality ignores iteration order, so the same roles given in a different order make
        // equal requests.
        return Objects.hash(theFilter, theRolesToRemove, theRolesToAdd);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChangeAuthorisationRolesFilterRequest)) {
            return false;
        }
        final ChangeAuthorisationRolesFilterRequest other = (ChangeAuthorisationRolesFilterRequest) obj;
        return Objects.equals(theFilter, other.theFilter) &&
            Objects.equals(theRolesToRemove, other.theRolesToRemove) &&
            Objects.equals(theRolesToAdd, other.theRolesToAdd);
    }

    @Override
    public String toString() {
        return "ChangeAuthorisationRolesFilterRequest [" + theFilter + ", " + theRolesToRemove + ", " + theRolesToAdd + ']';
    }
}
