/*
 * Encodes an operation response as an optional output string behind a presence byte, and decodes
 * it back. Writing and reading are final, so the layout on the wire is fixed, while subclasses may
 * override createResponse to choose the response built from the decoded output.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSubSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The operation response message serialiser.
 */
@Immutable
public class InvokeOperationResponseSubSerialiser
    extends GatewayResponseSubSerialiser<InvokeOperationResponse> {

    @Override
    public final void write(OutputStream out, InvokeOperationResponse model) throws IOException {
        String output = model.getOutput();
        if (output == null) {
            // The byte 0 marks a null output with nothing after it; the byte 1 is followed by the
            // string.
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeString(out, output);
        }
    }

    @Override
    protected final InvokeOperationResponse readUnchecked(InputStream in) throws IOException {
        String output;
        {
            // The byte is widened to int with its sign, so a raw 0xFF shows as -1 in the error
            // message.
            int option = EncodedDataCodec.readByte(in);
            switch (option) {
                case 0:
                    output = null;
                    break;
                case 1:
                    output = EncodedDataCodec.readString(in);
                    break;
                default:
                    throw new IOException("Invalid option " + option);
            }
        }
        return createResponse(output);
    }

    /**
     * Create the response type for a particular protocol version.
     *
     * @param output the output
     * @return the created response
     */
    protected InvokeOperationResponse createResponse(String output) {
        // The default implementation tags the response with INVOKE_OPERATION.
        return new InvokeOperationResponse(GatewayRequestType.INVOKE_OPERATION, output);
    }
}
