/*
 * Writes and reads a client detail list request as two optional string sets, types first and then
 * ids. Each set is encoded as a presence byte, 0 for null meaning no filter or 1, followed by the
 * collection when the byte is 1. Reading takes the same steps in the same order and rejects any
 * other presence byte.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link GatewayClientDetailListRequest}s.
 *
 */
@CommandSerialiser(spec = "gateway-client-detail-list-request", valueType = GatewayClientDetailListRequest.class)
@Immutable
public class GatewayClientDetailListRequestSerialiser extends AbstractSerialiser<GatewayClientDetailListRequest> {

    /**
     * A single string serialiser is reused for both sets and for reads and writes alike.
     */
    private final StringSerialiser stringSerialiser = new StringSerialiser();

    @Override
    public void write(OutputStream output, GatewayClientDetailListRequest clientDetailListRequest) throws IOException {
        final Set<String> types = clientDetailListRequest.getTypes();
        if (types == null) {
            // Byte 0 stands for null, which means no filter on types, so no collection follows.
            EncodedDataCodec.writeByte(output, (byte) 0);
        }
        else {
            EncodedDataCodec.writeByte(output, (byte) 1);
            writeCollection(output, stringSerialiser, types);
        }

        final Set<String> ids = clientDetailListRequest.getIds();
        if (ids == null) {
            EncodedDataCodec.writeByte(output, (byte) 0);
        }
        else {
            EncodedDataCodec.writeByte(output, (byte) 1);
            // Types must be written before ids, because readUnchecked reads them in that order.
            writeCollection(output, stringSerialiser, ids);
        }
    }

    @Override
    protected GatewayClientDetailListRequest readUnchecked(InputStream input) throws IOException {
        final Set<String> types;
        int typeOption = EncodedDataCodec.readByte(input);
        if (typeOption == 0) {
            types = null;
        }
        else if (typeOption == 1) {
            // The list that was read is turned into a HashSet, so duplicates collapse and order is
            // lost. For example, a list of "a", "a", "b" becomes the set {a, b}.
            types = new HashSet<>(readList(input, stringSerialiser));
        }
        else {
            // Any presence byte other than 0 or 1 is treated as a corrupt stream, and the read
            // stops before the ids are touched.
            throw new IOException("Invalid type option " + typeOption);
        }

        final Set<String> ids;
        int idOption = EncodedDataCodec.readByte(input);
        if (idOption == 0) {
            ids = null;
        }
        else if (idOption == 1) {
            // The ids are decoded the same way as the types: a null for no filter, or a HashSet
            // built from the list that was read.
            ids = new HashSet<>(readList(input, stringSerialiser));
        }
        else {
            throw new IOException("Invalid id option " + idOption);
        }

        return new GatewayClientDetailListRequest(types, ids);
    }
}
