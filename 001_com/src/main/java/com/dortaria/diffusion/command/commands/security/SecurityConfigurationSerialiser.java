package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.security.common.RoleSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * The serialiser of {@link SecurityControl.SecurityConfiguration} values: the roles of anonymous
 * sessions, the roles of named sessions, the roles (with the protocol 22 role format), then the
 * isolated paths.
 */
@Immutable
@CommandSerialiser(
    spec = "security-configuration",
    valueType = SecurityControl.SecurityConfiguration.class
)
public final class SecurityConfigurationSerialiser
    extends AbstractSerialiser<SecurityControl.SecurityConfiguration> {

    /**
     * Roles are written and read with the same protocol 22 format, so both directions agree on
     * their layout.
     */
    private final RoleSerialiser roleSerialiser = RoleSerialiser.createProtocol22RoleSerialiser();

    @Override
    public void write(OutputStream out, SecurityControl.SecurityConfiguration value) throws IOException {
        // Field order here is the wire order; readUnchecked relies on it exactly.
        writeStrings(out, value.getRolesForAnonymousSessions());
        writeStrings(out, value.getRolesForNamedSessions());
        // The roles are a list, so their order is kept on the wire and read back in the same
        // order.
        writeCollection(out, roleSerialiser, value.getRoles());
        writeStrings(out, value.getIsolatedPaths());
    }

    /**
     * Reads the fields in the order {@link #write} writes them; Java evaluates the arguments left
     * to right.
     */
    @Override
    protected SecurityControl.SecurityConfiguration readUnchecked(InputStream in) throws IOException {
        // Each collection is wrapped before it is handed over, because SecurityConfigurationImpl
        // keeps what it is given.
        return new SecurityConfigurationImpl(
            ImmutableSet.from(readStrings(in)),
            ImmutableSet.from(readStrings(in)),
            Collections.unmodifiableList(readList(in, roleSerialiser)),
            ImmutableSet.from(readStrings(in)));
    }
}
