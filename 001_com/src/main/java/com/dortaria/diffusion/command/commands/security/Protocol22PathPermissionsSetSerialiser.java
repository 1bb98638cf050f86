/*
 * Reads and writes a path permission set, using the protocol 22 converter to map each permission
 * to and from its wire form. The base class's enum-set helpers handle the framing. It shares its
 * value type with the protocol 14 serialiser and differs only in its spec name and converter.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.security.common.RoleSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for a {@link PathPermissionsSet} using the protocol 22
 * permission encoding.
 *
 */
@Immutable
@CommandSerialiser(
        spec = "protocol22-path-permission-set",
        valueType = PathPermissionsSet.class
)
public final class Protocol22PathPermissionsSetSerialiser
        extends AbstractSerialiser<PathPermissionsSet> {
    @Override
    protected PathPermissionsSet readUnchecked(InputStream in) throws IOException {
        return new PathPermissionsSet(
                readEnumSet(
                        PathPermission.class,
                        in,
                        RoleSerialiser.PROTOCOL_22_PATH_PERMISSION_CONVERTER
                )
        );
    }

    @Override
    public void write(OutputStream out, PathPermissionsSet value) throws IOException {
        // Pairing writeEnums here with readEnumSet over the same converter is what lets a written
        // set read back unchanged.
        writeEnums(
                out,
                RoleSerialiser.PROTOCOL_22_PATH_PERMISSION_CONVERTER,
                value.getPermissions()
        );
    }
}
