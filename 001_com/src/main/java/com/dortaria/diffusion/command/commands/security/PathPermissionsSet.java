package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.PathPermission;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Container for a set of {@link PathPermission}'s.
 *
 */
@Immutable
public final class PathPermissionsSet {

    private final Set<PathPermission> permissions;

    /**
     * Constructor.
     *
     * @param permissions the permissions, must not be null.
     */
    public PathPermissionsSet(Set<PathPermission> permissions) {
        // Stored without copying, so changes the caller makes to the set afterwards show through
        // getPermissions, equals and hashCode.
        this.permissions = permissions;
    }

    /**
     * Accessor for the permission set.
     *
     * @return the set of path permissions
     */
    public Set<PathPermission> getPermissions() {
        return permissions;
    }

    @Override
    public int hashCode() {
        return permissions.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // Exact class match keeps equals symmetric; the class is final so no subclass can be
        // equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PathPermissionsSet other = (PathPermissionsSet) o;
        // Set equality ignores order and the set's implementation class.
        return permissions.equals(other.getPermissions());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + permissions;
    }
}
