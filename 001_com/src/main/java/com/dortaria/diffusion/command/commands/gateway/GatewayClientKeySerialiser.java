/*
 * Encodes a GatewayClientKey as two strings, its type and then its id, and decodes them back in
 * the same order. The class holds no fields, so a single instance can serve any number of calls.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GatewayClientKey}: the type, then the id.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-key", valueType = GatewayClientKey.class)
public final class GatewayClientKeySerialiser extends AbstractSerialiser<GatewayClientKey> {

    @Override
    public void write(OutputStream out, GatewayClientKey key) throws IOException {
        EncodedDataCodec.writeString(out, key.getType());
        EncodedDataCodec.writeString(out, key.getId());
    }

    @Override
    protected GatewayClientKey readUnchecked(InputStream in) throws IOException {
        final String type = EncodedDataCodec.readString(in);
        // The type is read into a local before the constructor call so that it is taken from the
        // stream ahead of the id.
        return new GatewayClientKey(type, EncodedDataCodec.readString(in));
    }
}
