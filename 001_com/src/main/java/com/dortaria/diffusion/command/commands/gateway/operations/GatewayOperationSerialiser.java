/*
 * Encodes a Gateway.Operation as two strings, name then summary, and decodes them into a
 * GatewayOperation.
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
 * Serialiser for {@link Gateway.Operation}.
 */
@Immutable
public final class GatewayOperationSerialiser extends AbstractSerialiser<Gateway.Operation> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(
            final OutputStream out,
            final Gateway.Operation operation) throws IOException {

        // Name
        EncodedDataCodec.writeString(out, operation.getName());

        // Summary
        EncodedDataCodec.writeString(out, operation.getSummary());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Gateway.Operation readUnchecked(final InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the first string read becomes the name and
        // the second the summary, mirroring write; any Gateway.Operation implementation is read
        // back as a GatewayOperation.
        return new GatewayOperation(
                EncodedDataCodec.readString(in),
                EncodedDataCodec.readString(in));
    }
}
