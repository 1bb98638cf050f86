/*
 * Writes a service type as name, description and schema strings only; the shared-config flag is
 * not sent. Every type read back has the flag set to false. Protocol24ServiceTypeSerialiser is the
 * variant that does carry the flag.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readString;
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
public final class ServiceTypeSerialiser extends AbstractSerialiser<ServiceType> {

    @Override
    public void write(OutputStream out, ServiceType type) throws IOException {
        writeString(out, type.getName());
        writeString(out, type.getDescription());
        writeString(out, type.getSchema());
    }

    @Override
    protected ServiceType readUnchecked(InputStream in) throws IOException {
        // The final false stands in for the flag absent from the stream, so a type whose flag was
        // true comes back false.
        return new GatewayServiceType(readString(in), readString(in), readString(in), false);
    }

}
