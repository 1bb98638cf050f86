/*
 * Holds the six parts of a security role and returns each exactly as it was stored, with no
 * copying in the constructor or the getters. Equality, hashing and the text form all use the same
 * six fields, so two roles with equal contents behave the same as map keys or set members.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SecurityControl.Role}. The collections passed to
 * the constructor are kept as given, so callers pass unmodifiable ones.
 */
@Immutable
public final class RoleImpl implements SecurityControl.Role {

    private final String name;
    private final Set<GlobalPermission> globalPermissions;
    private final Set<PathPermission> defaultPathPermissions;
    private final Map<String, Set<PathPermission>> pathPermissions;
    private final Set<String> includedRoles;
    /**
     * Null when the role is not locked.
     */
    private final String lockingPrincipal;

    /**
     * Constructor.
     *
     * @param name the role name
     * @param globalPermissions the global permissions
     * @param defaultPathPermissions the default path permissions
     * @param pathPermissions the path permissions, by path
     * @param includedRoles the names of the included roles
     * @param lockingPrincipal the principal that locks the role, or null
     */
    public RoleImpl(
        String name,
        Set<GlobalPermission> globalPermissions,
        Set<PathPermission> defaultPathPermissions,
        Map<String, Set<PathPermission>> pathPermissions,
        Set<String> includedRoles,
        String lockingPrincipal) {

        // Collections are stored by reference, so a later change to one by the caller shows
        // through the getters and changes equals and hashCode.
        this.name = name;
        this.globalPermissions = globalPermissions;
        this.defaultPathPermissions = defaultPathPermissions;
        this.pathPermissions = pathPermissions;
        this.includedRoles = includedRoles;
        this.lockingPrincipal = lockingPrincipal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<GlobalPermission> getGlobalPermissions() {
        return globalPermissions;
    }

    @Override
    public Set<PathPermission> getDefaultPathPermissions() {
        return defaultPathPermissions;
    }

    @Override
    public Map<String, Set<PathPermission>> getPathPermissions() {
        return pathPermissions;
    }

    @Override
    public Set<String> getIncludedRoles() {
        return includedRoles;
    }

    @Override
    public Optional<String> getLockingPrincipal() {
        // A null locking principal becomes an empty Optional, so callers never receive null here.
        return Optional.ofNullable(lockingPrincipal);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, which keeps the two consistent.
        return Objects.hash(name, globalPermissions, defaultPathPermissions, pathPermissions, includedRoles,
            lockingPrincipal);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof RoleImpl)) {
            return false;
        }
        final RoleImpl other = (RoleImpl) obj;
        // Every field except lockingPrincipal is dereferenced here, so those fields must be
        // non-null. The locking principal is compared null-safely.
        return name.equals(other.name) &&
            globalPermissions.equals(other.globalPermissions) &&
            defaultPathPermissions.equals(other.defaultPathPermissions) &&
            pathPermissions.equals(other.pathPermissions) &&
            includedRoles.equals(other.includedRoles) &&
            Objects.equals(lockingPrincipal, other.lockingPrincipal);
    }

    @Override
    public String toString() {
        // The locking clause is left out for an unlocked role, giving for example "Role [admin,
        // global=[], default=[], paths={}, includes=[]]".
        return "Role [" + name + ", global=" + globalPermissions + ", default=" + defaultPathPermissions +
            ", paths=" + pathPermissions + ", includes=" + includedRoles +
            (lockingPrincipal == null ? "" : ", locked by " + lockingPrincipal) + "]";
    }
}
