/*
 * Reads and writes a path permission set, using the protocol 14 converter to map each permission
 * to and from its wire form. The base class's enum-set helpers handle the collection framing. It
 * differs from the protocol 22 serialiser only in its spec name and the converter it passes.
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
 * A serialiser for a {@link PathPermissionsSet} using the protocol 14
 * permission encoding.
 *
 */
@Immutable
@CommandSerialiser(
        spec = "protocol14-path-permission-set",
        valueType = PathPermissionsSet.class
)
public final class Protocol14PathPermissionsSetSerialiser
        extends AbstractSerialiser<PathPermissionsSet> {
    @Override
    protected PathPermissionsSet readUnchecked(InputStream in) throws IOException {
        return new PathPermissionsSet(
                readEnumSet(
                        PathPermission.class,
                        in,
                        RoleSerialiser.PROTOCOL_14_PATH_PERMISSION_CONVERTER
                )
        );
    }

    @Override
    public void write(OutputStream out, PathPermissionsSet value) throws IOException {
        // Both directions must use the same converter, or a set written here would not read back
        // as the same permissions.
        writeEnums(
                out,
                RoleSerialiser.PROTOCOL_14_PATH_PERMISSION_CONVERTER,
                value.getPermissions()
        );
    }
}
