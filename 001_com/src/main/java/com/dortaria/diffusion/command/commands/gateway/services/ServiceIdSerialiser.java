/*
 * Encodes a ServiceId as two strings, type then name, and rebuilds it as a GatewayServiceId. The
 * request and detail serialisers in this package embed this format for every ID they carry.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readString;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeString;

import com.dortaria.diffusion.gateway.Gateway.ServiceId;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ServiceId}s.
 *
 */
@Immutable
public final class ServiceIdSerialiser extends AbstractSerialiser<ServiceId> {

    @Override
    public void write(OutputStream out, ServiceId id) throws IOException {
        writeString(out, id.getType());
        writeString(out, id.getName());
    }

    @Override
    protected ServiceId readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the two strings are passed to the constructor
        // in the order write emitted them.
        return new GatewayServiceId(readString(in), readString(in));
    }

}
