/*
 * Encodes a GatewayClient as its key, one fixed byte, then the schema and configuration strings,
 * and decodes the same sequence into a new GatewayClient. The key serialiser is supplied by the
 * caller, so one instance can be shared with other serialisers.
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
 * {@link Serialiser} for a {@link GatewayClient}.
 *
 */
@Immutable
@CommandSerialiser(spec = "gateway-client", valueType = GatewayClient.class)
public final class GatewayClientSerialiser extends AbstractSerialiser<GatewayClient> {

    private final GatewayClientKeySerialiser theKeySerialiser;

    /**
     * Constructor.
     *
     * @param keySerialiser serialiser for the client key
     */
    public GatewayClientSerialiser(GatewayClientKeySerialiser keySerialiser) {
        theKeySerialiser = keySerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayClient client) throws IOException {
        // Field order here must mirror readUnchecked exactly: key, fixed byte, schema,
        // configuration.
        theKeySerialiser.write(out, client.getKey());
        // Fixed byte, always written as 1
        EncodedDataCodec.writeByte(out, (byte) 1);
        EncodedDataCodec.writeString(out, client.getSchema());
        EncodedDataCodec.writeString(out, client.getConfiguration());
    }

    @Override
    protected GatewayClient readUnchecked(InputStream in) throws IOException {
        final GatewayClientKey key = theKeySerialiser.read(in);
        // The fixed byte is read and ignored
        EncodedDataCodec.readByte(in);
        // Schema is read before configuration to match the write order; swapping them would
        // silently exchange the two strings because both use the same string encoding.
        String schema = EncodedDataCodec.readString(in);
        String configuration = EncodedDataCodec.readString(in);
        return new GatewayClient(key, schema, configuration);
    }
}
