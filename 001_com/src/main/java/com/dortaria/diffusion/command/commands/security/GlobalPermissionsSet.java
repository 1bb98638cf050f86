package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.GlobalPermission;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Container for a set of {@link GlobalPermission}'s.
 *
 */
@Immutable
public final class GlobalPermissionsSet {

    private final Set<GlobalPermission> permissions;

    /**
     * Constructor.
     *
     * @param permissions the permissions, must not be null.
     */
    public GlobalPermissionsSet(Set<GlobalPermission> permissions) {
        // Stored without copying, so changes the caller makes to the set afterwards show through
        // getPermissions, equals and hashCode.
        this.permissions = permissions;
    }

    /**
     * Accessor for the permission set.
     *
     * @return the set of global permissions
     */
    public Set<GlobalPermission> getPermissions() {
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

        GlobalPermissionsSet other = (GlobalPermissionsSet) o;
        // Set equality ignores order and the set's implementation class.
        return permissions.equals(other.getPermissions());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + permissions;
    }
}
