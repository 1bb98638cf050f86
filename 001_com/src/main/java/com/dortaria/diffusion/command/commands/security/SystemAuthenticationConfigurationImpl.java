/*
 * Holds a system authentication configuration: the principals, the anonymous connection action,
 * optional anonymous roles, and a validation for each trusted client proposed property. It also
 * supplies the nested value types for a principal and for the two validation kinds, a value set
 * and a regular expression. Each type stores its constructor arguments and returns them from its
 * getters, with equals, hashCode and toString over all of its fields. The anonymous roles are the
 * only field here that equals, hashCode and toString all accept as null.
 * SystemAuthenticationConfigurationSerialiser builds these objects when reading and passes null
 * roles whenever the action is not ALLOW.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SystemAuthenticationControl.SystemAuthenticationConfiguration}, with
 * the implementations of its principals and session property validations. The collections passed
 * to the constructors are kept as given, so callers pass unmodifiable ones.
 */
@Immutable
public final class SystemAuthenticationConfigurationImpl
    implements SystemAuthenticationControl.SystemAuthenticationConfiguration {

    /**
     * Compared by the collection's own equals, so whether order matters depends on the concrete
     * collection. The serialiser passes an unmodifiable list, for which order counts.
     */
    private final Collection<SystemPrincipal> principals;
    private final AnonymousConnectionAction anonymousAction;
    private final Set<String> rolesForAnonymousSessions;
    private final Map<String, SessionPropertyValidation> trustedClientProposedProperties;

    /**
     * Constructor.
     *
     * @param principals the principals of the store
     * @param anonymousAction the action taken when an anonymous session connects
     * @param rolesForAnonymousSessions the roles of anonymous sessions if the action is
     *        {@link AnonymousConnectionAction#ALLOW}, otherwise null
     * @param trustedClientProposedProperties the validation of each trusted client proposed
     *        property, by property name
     */
    public SystemAuthenticationConfigurationImpl(
        Collection<SystemPrincipal> principals,
        AnonymousConnectionAction anonymousAction,
        Set<String> rolesForAnonymousSessions,
        Map<String, SessionPropertyValidation> trustedClientProposedProperties) {

        this.principals = principals;
        this.anonymousAction = anonymousAction;
        this.rolesForAnonymousSessions = rolesForAnonymousSessions;
        this.trustedClientProposedProperties = trustedClientProposedProperties;
    }

    @Override
    public Collection<SystemPrincipal> getPrincipals() {
        return principals;
    }

    @Override
    public AnonymousConnectionAction getAnonymousAction() {
        return anonymousAction;
    }

    @Override
    public Set<String> getRolesForAnonymousSessions() {
        return rolesForAnonymousSessions;
    }

    @Override
    public Map<String, SessionPropertyValidation> getTrustedClientProposedProperties() {
        return trustedClientProposedProperties;
    }

    @Override
    public int hashCode() {
        // Objects.hash tolerates the null anonymous roles. It hashes the enum with the enum's
        // identity hash, so the result can differ between JVM runs and should not be persisted.
        return Objects.hash(principals, anonymousAction, rolesForAnonymousSessions, trustedClientProposedProperties);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SystemAuthenticationConfigurationImpl)) {
            return false;
        }
        final SystemAuthenticationConfigurationImpl other = (SystemAuthenticationConfigurationImpl) obj;
        // The principals and the property map are dereferenced here and so must be non-null. The
        // action compares by reference, which is exact for enum constants. Only the anonymous
        // roles go through Objects.equals, which accepts null.
        return principals.equals(other.principals) &&
            anonymousAction == other.anonymousAction &&
            Objects.equals(rolesForAnonymousSessions, other.rolesForAnonymousSessions) &&
            trustedClientProposedProperties.equals(other.trustedClientProposedProperties);
    }

    @Override
    public String toString() {
        // A null role set adds nothing. So DENY with no roles prints "anonymous=DENY,
        // trusted=...", while ALLOW prints the action, a space, then the role set's text.
        return "SystemAuthenticationConfiguration [principals=" + principals + ", anonymous=" + anonymousAction +
            (rolesForAnonymousSessions == null ? "" : " " + rolesForAnonymousSessions) +
            ", trusted=" + trustedClientProposedProperties + "]";
    }

    /**
     * Implementation of {@link SystemPrincipal}.
     */
    @Immutable
    public static final class SystemPrincipalImpl implements SystemPrincipal {

        private final String name;
        private final Set<String> assignedRoles;
        /**
         * Null means the principal is not locked. The getter wraps it in an Optional, so callers
         * never see the null.
         */
        private final String lockingPrincipal;

        /**
         * Constructor.
         *
         * @param name the principal name
         * @param assignedRoles the roles assigned to the principal
         * @param lockingPrincipal the principal that locks this one, or null
         */
        public SystemPrincipalImpl(String name, Set<String> assignedRoles, String lockingPrincipal) {
            this.name = name;
            this.assignedRoles = assignedRoles;
            this.lockingPrincipal = lockingPrincipal;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<String> getAssignedRoles() {
            return assignedRoles;
        }

        @Override
        public Optional<String> getLockingPrincipal() {
            return Optional.ofNullable(lockingPrincipal);
        }

        @Override
        public int hashCode() {
            // Hashes all three fields, including a null locking principal, which keeps it
            // consistent with equals below.
            return Objects.hash(name, assignedRoles, lockingPrincipal);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SystemPrincipalImpl)) {
                return false;
            }
            final SystemPrincipalImpl other = (SystemPrincipalImpl) obj;
            // name and assignedRoles are dereferenced and so must be non-null, while the locking
            // principal may be null on either side.
            return name.equals(other.name) &&
                assignedRoles.equals(other.assignedRoles) &&
                Objects.equals(lockingPrincipal, other.lockingPrincipal);
        }

        @Override
        public String toString() {
            // The locked-by part appears only when a locking principal is set; for example, a
            // principal locked by root ends with ", locked by root]".
            return "SystemPrincipal [" + name + ", " + assignedRoles +
                (lockingPrincipal == null ? "" : ", locked by " + lockingPrincipal) + "]";
        }
    }

    /**
     * Implementation of {@link SessionPropertyValidation.ValuesSessionPropertyValidation}.
     */
    @Immutable
    public static final class ValuesSessionPropertyValidationImpl
        implements SessionPropertyValidation.ValuesSessionPropertyValidation {

        /**
         * Compared and hashed as a set, so the order in which the values were supplied does not
         * affect equality.
         */
        private final Set<String> values;

        /**
         * Constructor.
         *
         * @param values the values a client may propose
         */
        public ValuesSessionPropertyValidationImpl(Set<String> values) {
            this.values = values;
        }

        @Override
        public Set<String> getValues() {
            return values;
        }

        @Override
        public int hashCode() {
            // The hash is the set's own hash with no extra mixing, so a values validation hashes
            // the same as its bare set, even though it never equals that set.
            return values.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // && binds tighter than ||, so this reads as identity, or else the same class with
            // equal sets. instanceof also rules out null.
            return this == obj ||
                obj instanceof ValuesSessionPropertyValidationImpl &&
                values.equals(((ValuesSessionPropertyValidationImpl) obj).values);
        }

        @Override
        public String toString() {
            return "in " + values;
        }
    }

    /**
     * Implementation of {@link SessionPropertyValidation.MatchesSessionPropertyValidation}.
     */
    @Immutable
    public static final class MatchesSessionPropertyValidationImpl
        implements SessionPropertyValidation.MatchesSessionPropertyValidation {

        /**
         * The pattern is kept only as text, and nothing here compiles or checks it. Two patterns
         * that match the same inputs but are spelt differently are therefore unequal.
         */
        private final String regex;

        /**
         * Constructor.
         *
         * @param regex the regular expression a proposed value must match
         */
        public MatchesSessionPropertyValidationImpl(String regex) {
            this.regex = regex;
        }

        @Override
        public String getRegex() {
            return regex;
        }

        @Override
        public int hashCode() {
            return regex.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // As with the values kind, this is identity or equal pattern strings. A values
            // validation never equals a matches validation, because the class test fails.
            return this == obj ||
                obj instanceof MatchesSessionPropertyValidationImpl &&
                regex.equals(((MatchesSessionPropertyValidationImpl) obj).regex);
        }

        @Override
        public String toString() {
            return "matches " + regex;
        }
    }
}
