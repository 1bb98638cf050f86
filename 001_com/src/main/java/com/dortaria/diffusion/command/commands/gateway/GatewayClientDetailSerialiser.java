/*
 * Encodes a GatewayClientDetail as its client key followed by an optional connected-client
 * section, and decodes the same layout back. The optional section is prefixed by a flag byte, 0
 * for absent and 1 for present, so a null GatewayConnectedClientDetails comes back as null. Both
 * directions use the key and connected-details serialisers built in the constructor.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for a {@link GatewayClientDetail}.
 *
 */
@Immutable
final class GatewayClientDetailSerialiser extends AbstractSerialiser<GatewayClientDetail> {

    private final GatewayConnectedClientDetailsSerialiser connectedClientDetailsSerialiser;
    private final GatewayClientKeySerialiser gatewayClientKeySerialiser;

    /**
     * Constructor.
     */
    GatewayClientDetailSerialiser() {
        gatewayClientKeySerialiser = new GatewayClientKeySerialiser();
        connectedClientDetailsSerialiser = new GatewayConnectedClientDetailsSerialiser();
    }

    @Override
    public void write(OutputStream out, GatewayClientDetail gatewayClientDetail) throws IOException {
        // The key comes first and must be read first; reordering either side would misalign every
        // following byte.
        gatewayClientKeySerialiser.write(out, gatewayClientDetail.getKey());
        final GatewayConnectedClientDetails connectedClientDetails = gatewayClientDetail.getConnectedClientDetails();
        // A detail with no connected client is written as the key bytes followed by a single 0
        // byte and nothing else.
        if (connectedClientDetails == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            connectedClientDetailsSerialiser.write(out, connectedClientDetails);
        }
    }

    @Override
    protected GatewayClientDetail readUnchecked(InputStream in) throws IOException {
        final GatewayClientKey clientKey = gatewayClientKeySerialiser.read(in);
        final GatewayConnectedClientDetails connectedClientDetails;
        final int connectedClientsOption = EncodedDataCodec.readByte(in);
        if (connectedClientsOption == 0) {
            connectedClientDetails = null;
        } else if (connectedClientsOption == 1) {
            connectedClientDetails = connectedClientDetailsSerialiser.read(in);
        } else {
            // Only 0 and 1 are valid flags; any other value, such as 2, means the stream does not
            // follow this layout.
            throw new IOException("Invalid connectedClients option " + connectedClientsOption);
        }
        return new GatewayClientDetail(clientKey, connectedClientDetails);
    }
}
