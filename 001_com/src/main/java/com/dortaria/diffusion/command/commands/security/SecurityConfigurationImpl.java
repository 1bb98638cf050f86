/*
 * Holds a security configuration as four collections: anonymous session roles, named session
 * roles, the role list and the isolated paths. The getters return them as stored. Equality,
 * hashing and text are taken over all four, in that field order.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;

import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SecurityControl.SecurityConfiguration}. The collections passed to the
 * constructor are kept as given, so callers pass unmodifiable ones.
 */
@Immutable
public final class SecurityConfigurationImpl implements SecurityControl.SecurityConfiguration {

    /**
     * All four references must be non-null, because hashCode and equals call methods on them
     * directly, and a null would throw NullPointerException.
     */
    private final Set<String> rolesForAnonymousSessions;
    private final Set<String> rolesForNamedSessions;
    private final List<SecurityControl.Role> roles;
    private final Set<String> isolatedPaths;

    /**
     * Constructor.
     *
     * @param rolesForAnonymousSessions the roles of anonymous sessions
     * @param rolesForNamedSessions the roles of named sessions
     * @param roles the roles
     * @param isolatedPaths the isolated paths
     */
    public SecurityConfigurationImpl(
        Set<String> rolesForAnonymousSessions,
        Set<String> rolesForNamedSessions,
        List<SecurityControl.Role> roles,
        Set<String> isolatedPaths) {

        this.rolesForAnonymousSessions = rolesForAnonymousSessions;
        this.rolesForNamedSessions = rolesForNamedSessions;
        this.roles = roles;
        this.isolatedPaths = isolatedPaths;
    }

    @Override
    public Set<String> getRolesForAnonymousSessions() {
        return rolesForAnonymousSessions;
    }

    @Override
    public Set<String> getRolesForNamedSessions() {
        return rolesForNamedSessions;
    }

    @Override
    public List<SecurityControl.Role> getRoles() {
        return roles;
    }

    @Override
    public Set<String> getIsolatedPaths() {
        return isolatedPaths;
    }

    @Override
    public int hashCode() {
        // Combines the four hashes in field order with multiplier 31, without the leading seed
        // that Objects.hash adds. For example, hashes 1, 2, 3 and 4 give ((1*31+2)*31+3)*31+4 =
        // 31810.
        return ((rolesForAnonymousSessions.hashCode() * 31 + rolesForNamedSessions.hashCode()) * 31 +
            roles.hashCode()) * 31 + isolatedPaths.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The identity check returns early without touching the fields.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SecurityConfigurationImpl)) {
            return false;
        }
        final SecurityConfigurationImpl other = (SecurityConfigurationImpl) obj;
        // The set fields compare as sets, so element order does not matter for them; roles is a
        // List, so its order counts.
        return rolesForAnonymousSessions.equals(other.rolesForAnonymousSessions) &&
            rolesForNamedSessions.equals(other.rolesForNamedSessions) &&
            roles.equals(other.roles) &&
            isolatedPaths.equals(other.isolatedPaths);
    }

    @Override
    public String toString() {
        return "SecurityConfiguration [anonymous=" + rolesForAnonymousSessions + ", named=" +
            rolesForNamedSessions + ", roles=" + roles + ", isolated=" + isolatedPaths + "]";
    }
}
