/*
 * Writes a system authentication configuration to a stream and reads it back. Helper methods
 * encode each principal and each validation. The validation helpers put a kind byte first, and
 * that byte selects which body follows. Reading mirrors writing step by step, and the results are
 * wrapped in unmodifiable collections before they are passed to
 * SystemAuthenticationConfigurationImpl.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemAuthenticationConfiguration;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationImpl.MatchesSessionPropertyValidationImpl;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationImpl.SystemPrincipalImpl;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationImpl.ValuesSessionPropertyValidationImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The serialiser of {@link SystemAuthenticationConfiguration} values: the principals (name,
 * assigned roles, optional locking principal), the anonymous connection action, the anonymous
 * roles when the action is ALLOW, then the trusted client proposed properties.
 */
@Immutable
@CommandSerialiser(
    spec = "system-authentication-configuration",
    valueType = SystemAuthenticationConfiguration.class
)
public final class SystemAuthenticationConfigurationSerialiser
    extends AbstractSerialiser<SystemAuthenticationConfiguration> {

    /**
     * These are the fixed wire codes: ALLOW is 0, DENY is 1 and ABSTAIN is 2. One converter maps
     * in both directions, so changing a code breaks reading of streams written with the old
     * mapping.
     */
    private static final EnumConverter<AnonymousConnectionAction> ACTIONS =
        new EnumConverter.Builder<>(AnonymousConnectionAction.class)
            .bimap(0, AnonymousConnectionAction.ALLOW)
            .bimap(1, AnonymousConnectionAction.DENY)
            .bimap(2, AnonymousConnectionAction.ABSTAIN)
            .build();

    /** Validation kind: a set of permitted values follows. */
    private static final byte VALUES = 0;
    /** Validation kind: a regular expression follows. */
    private static final byte MATCHES = 1;

    @Override
    public void write(OutputStream out, SystemAuthenticationConfiguration value) throws IOException {
        writeCollection(out, SystemAuthenticationConfigurationSerialiser::writePrincipal, value.getPrincipals());
        final AnonymousConnectionAction action = value.getAnonymousAction();
        EncodedDataCodec.writeByte(out, ACTIONS.toByte(action));
        // The roles are written only for ALLOW, and the reader makes the same choice from the byte
        // it reads. For example, DENY writes byte 1 followed directly by the map.
        if (action == AnonymousConnectionAction.ALLOW) {
            writeStrings(out, value.getRolesForAnonymousSessions());
        }
        // Each map entry is a string key followed by a validation that starts with its kind byte.
        writeMap(
            out,
            EncodedDataCodec::writeString,
            SystemAuthenticationConfigurationSerialiser::writeValidation,
            value.getTrustedClientProposedProperties());
    }

    @Override
    protected SystemAuthenticationConfiguration readUnchecked(InputStream in) throws IOException {
        // readList decodes each entry with readPrincipal, in the order write sent them.
        final List<SystemPrincipal> principals =
            readList(in, SystemAuthenticationConfigurationSerialiser::readPrincipal);
        final AnonymousConnectionAction action = ACTIONS.fromByte(EncodedDataCodec.readByte(in));
        // This is null, not an empty set, for actions other than ALLOW, which matches the
        // constructor contract and the null handling in equals and toString.
        final Set<String> anonymousRoles =
            action == AnonymousConnectionAction.ALLOW ? ImmutableSet.from(readStrings(in)) : null;
        // The map is read inside the argument list, after the principals, action and roles above;
        // Java evaluates arguments left to right, so the stream order is kept.
        return new SystemAuthenticationConfigurationImpl(
            Collections.unmodifiableList(principals),
            action,
            anonymousRoles,
            Collections.unmodifiableMap(readMap(
                in,
                EncodedDataCodec::readString,
                SystemAuthenticationConfigurationSerialiser::readValidation)));
    }

    /**
     * A presence flag precedes the locking principal, as for roles.
     */
    private static void writePrincipal(OutputStream out, SystemPrincipal principal) throws IOException {
        EncodedDataCodec.writeString(out, principal.getName());
        writeStrings(out, principal.getAssignedRoles());
        // An empty Optional becomes null here, and the flag then records whether a name follows. A
        // principal locked by root writes true, then root; an unlocked principal writes only
        // false.
        final String lockingPrincipal = principal.getLockingPrincipal().orElse(null);
        EncodedDataCodec.writeBoolean(out, lockingPrincipal != null);
        if (lockingPrincipal != null) {
            EncodedDataCodec.writeString(out, lockingPrincipal);
        }
    }

    private static SystemPrincipal readPrincipal(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final ImmutableSet<String> roles = ImmutableSet.from(readStrings(in));
        // The name is read only when the flag is true, matching writePrincipal. Otherwise the
        // value stays null, so getLockingPrincipal returns an empty Optional.
        final String lockingPrincipal = EncodedDataCodec.readBoolean(in) ? EncodedDataCodec.readString(in) : null;
        return new SystemPrincipalImpl(name, roles, lockingPrincipal);
    }

    private static void writeValidation(OutputStream out, SessionPropertyValidation validation) throws IOException {
        // The order of these checks matters only if one object implements both interfaces; such an
        // object would be written as a values validation.
        if (validation instanceof SessionPropertyValidation.ValuesSessionPropertyValidation) {
            EncodedDataCodec.writeByte(out, VALUES);
            writeStrings(out, ((SessionPropertyValidation.ValuesSessionPropertyValidation) validation).getValues());
        }
        else if (validation instanceof SessionPropertyValidation.MatchesSessionPropertyValidation) {
            EncodedDataCodec.writeByte(out, MATCHES);
            EncodedDataCodec.writeString(
                out,
                ((SessionPropertyValidation.MatchesSessionPropertyValidation) validation).getRegex());
        }
        else {
            // Any other validation type has no kind byte, so writing stops with an unchecked
            // exception rather than produce a stream the reader cannot parse.
            throw new IllegalArgumentException("Unknown session property validation " + validation);
        }
    }

    private static SessionPropertyValidation readValidation(InputStream in) throws IOException {
        final byte kind = EncodedDataCodec.readByte(in);
        // Kind 0 is followed by a string set, and kind 1 by a single string.
        switch (kind) {
        case VALUES:
            return new ValuesSessionPropertyValidationImpl(ImmutableSet.from(readStrings(in)));
        case MATCHES:
            return new MatchesSessionPropertyValidationImpl(EncodedDataCodec.readString(in));
        default:
            // After an unknown kind byte the rest of the stream cannot be parsed, so this is
            // reported as an IOException rather than skipped.
            throw new IOException("Unknown session property validation kind " + kind);
        }
    }
}
