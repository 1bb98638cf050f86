/*
 * Writes a service type as three strings (name, description and schema) followed by a boolean for
 * the shared-config flag, and reads them back in that order into a GatewayServiceType.
 * ServiceTypeSerialiser omits the flag, so both ends must use the same one of the two serialisers
 * or the byte counts will not match.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readBoolean;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readString;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeBoolean;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeString;

import com.dortaria.diffusion.gateway.Gateway.ServiceType;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ServiceType}s.
 *
 */
@Immutable
public final class Protocol24ServiceTypeSerialiser extends AbstractSerialiser<ServiceType> {

    @Override
    public void write(OutputStream out, ServiceType type) throws IOException {
        writeString(out, type.getName());
        writeString(out, type.getDescription());
        writeString(out, type.getSchema());
        writeBoolean(out, type.isSharedConfig());
    }

    @Override
    protected ServiceType readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the three readString calls and readBoolean
        // pick up the values in the order write emitted them.
        return new GatewayServiceType(readString(in), readString(in), readString(in), readBoolean(in));
    }

}
