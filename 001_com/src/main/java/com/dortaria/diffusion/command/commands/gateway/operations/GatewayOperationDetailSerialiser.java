/*
 * Encodes a Gateway.OperationDetail as its description string followed by its input and output
 * schemas, either of which may be null. Each nullable schema is sent as a presence byte: 0 when
 * absent, or 1 followed by the string when present. readUnchecked reverses this and rebuilds the
 * detail as a GatewayOperationDetail.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link Gateway.OperationDetail}.
 */
@Immutable
public final class GatewayOperationDetailSerialiser extends AbstractSerialiser<Gateway.OperationDetail> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(
            final OutputStream out,
            final Gateway.OperationDetail detail) throws IOException {

        // Description
        EncodedDataCodec.writeString(out, detail.getDescription());

        // Input schema
        final String inputSchema = detail.getInputSchema();
        // For example, a null input schema with an output schema of "s" encodes as the
        // description, byte 0, byte 1, then "s".
        if (inputSchema == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeString(out, inputSchema);
        }

        // Output schema
        final String outputSchema = detail.getOutputSchema();
        if (outputSchema == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeString(out, outputSchema);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Gateway.OperationDetail readUnchecked(final InputStream in) throws IOException {

        final String description = EncodedDataCodec.readString(in);

        String inputSchema;

        // Only 0 and 1 are accepted as presence flags; any other byte means the stream is not in
        // this layout, and the read fails with an IOException.
        int inOption = EncodedDataCodec.readByte(in);
        if (inOption == 0) {
            inputSchema = null;
        }
        else if (inOption == 1) {
            inputSchema = EncodedDataCodec.readString(in);
        }
        else {
            throw new IOException("Invalid input option " + inOption);
        }

        String outputSchema;

        // Follows the same presence-byte rule as the input schema; a byte of 5 here throws with
        // the message Invalid output option 5.
        int outOption = EncodedDataCodec.readByte(in);
        if (outOption == 0) {
            outputSchema = null;
        }
        else if (outOption == 1) {
            outputSchema = EncodedDataCodec.readString(in);
        }
        else {
            throw new IOException("Invalid output option " + outOption);
        }

        return new GatewayOperationDetail(description, inputSchema, outputSchema);
    }

}
