/*
 * Encodes an invoke operation request as the operation name followed by an optional input, and
 * decodes the same layout back into a new request. The input goes behind a presence byte: 0 for
 * null, or 1 followed by the string.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The operation request message serialiser.
 */
@Immutable
public final class InvokeOperationRequestSubSerialiser
    implements GatewayRequestSubSerialiser<InvokeOperationRequest> {

    @Override
    public void completeWrite(OutputStream out, InvokeOperationRequest model)
        throws IOException {

        { // Operation Name
            EncodedDataCodec.writeString(out, model.getOperationName());
        }
        { // Input
            String input = model.getInput();
            // A null input writes only the byte 0, while an input such as "x" writes the byte 1
            // and then the string, so a reader knows whether a string follows.
            if (input == null) {
                EncodedDataCodec.writeByte(out, (byte) 0);
            } else {
                EncodedDataCodec.writeByte(out, (byte) 1);
                EncodedDataCodec.writeString(out, input);
            }
        }
    }

    @Override
    public InvokeOperationRequest completeRead(InputStream in)
        throws IOException {

        String operationName;
        String input;
        { // Operation Name
            // Fields are read in the order they were written: the name first, then the input
            // option.
            operationName = EncodedDataCodec.readString(in);
        }
        { // Input
            byte option = EncodedDataCodec.readByte(in);
            switch (option) {
            case 0:
                input = null;
                break;
            case 1:
                input = EncodedDataCodec.readString(in);
                break;
            default:
                // Any option byte other than 0 or 1 means the stream does not match this layout,
                // so decoding stops with an IOException.
                throw new IOException("Invalid option " + option);
            }
        }

        return new InvokeOperationRequest(operationName, input);
    }
}
