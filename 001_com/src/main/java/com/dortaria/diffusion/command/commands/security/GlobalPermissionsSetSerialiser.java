/*
 * Reads and writes a set of global permissions as a collection of single-byte codes, with each
 * permission mapped to and from its byte by the protocol 16 converter. Reading builds an EnumSet,
 * so the result iterates in enum order whatever order the bytes arrived in. Writing hands the base
 * class's collection writer one byte per element.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.security.common.RoleSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for a {@link GlobalPermissionsSet}.
 *
 */
@Immutable
@CommandSerialiser(
        spec = "protocol16-global-permission-set",
        valueType = GlobalPermissionsSet.class
)
public final class GlobalPermissionsSetSerialiser
        extends AbstractSerialiser<GlobalPermissionsSet> {
    @Override
    protected GlobalPermissionsSet readUnchecked(InputStream in) throws IOException {
        // The factory ignores its argument and always starts from an empty EnumSet, so a byte
        // repeated in the input yields a single entry.
        return new GlobalPermissionsSet(readCollection(
                in,
                x -> EnumSet.noneOf(GlobalPermission.class),
                GlobalPermissionsSetSerialiser::readPermission
        ));
    }

    @Override
    public void write(OutputStream out, GlobalPermissionsSet value) throws IOException {
        writeCollection(
                out,
                GlobalPermissionsSetSerialiser::writePermisssion,
                value.getPermissions()
        );
    }

    /**
     * Reads one byte and maps it back to a permission; how an unknown byte is treated is left to
     * the converter.
     */
    private static GlobalPermission readPermission(InputStream in) throws IOException {
        return RoleSerialiser.PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER
                .fromByte(EncodedDataCodec.readByte(in));
    }

    private static void writePermisssion(OutputStream out, GlobalPermission permission) throws IOException {
        EncodedDataCodec.writeByte(
                out,
                RoleSerialiser.PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER
                        .toByte(permission)
        );
    }
}
