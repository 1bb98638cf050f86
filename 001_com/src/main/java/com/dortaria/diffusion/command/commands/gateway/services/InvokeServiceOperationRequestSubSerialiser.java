/*
 * Encodes and decodes the body of a request to invoke a named operation on a service. The service
 * ID goes through the shared ServiceIdSerialiser, then the operation name, then an optional input
 * string behind a presence byte. completeWrite and completeRead must keep this field order in
 * step, because the stream carries no field tags.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Sub-serilaiser for {@link InvokeServiceOperationRequest}s.
 *
 */
@Immutable
public final class InvokeServiceOperationRequestSubSerialiser implements GatewayRequestSubSerialiser<InvokeServiceOperationRequest> {

    /**
     * Given at construction and used for the ID, the first field in both directions.
     */
    private final ServiceIdSerialiser theServiceIdSerialiser;

    /**
     * Construct.
     *
     * @param serviceIdSerialiser the service ID seraliser to use
     */
    public InvokeServiceOperationRequestSubSerialiser(final ServiceIdSerialiser serviceIdSerialiser) {
        theServiceIdSerialiser = serviceIdSerialiser;

    }

    @Override
    public void completeWrite(OutputStream out, InvokeServiceOperationRequest request) throws IOException {

        theServiceIdSerialiser.write(out, request.getServiceId());
        EncodedDataCodec.writeString(out, request.getOperationName());
        String input = request.getInput();
        // A null input is sent as a single 0 byte with no string after it; otherwise a 1 byte
        // comes before the string, so the reader can tell an absent input from a present one.
        if (input == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeString(out, input);
        }
    }

    @Override
    public InvokeServiceOperationRequest completeRead(InputStream in) throws IOException {
        final Gateway.ServiceId serviceId = theServiceIdSerialiser.read(in);
        final String operationName = EncodedDataCodec.readString(in);
        String input;
        final byte option = EncodedDataCodec.readByte(in);
        if (option == (byte) 0) {
            input = null;
        }
        else if (option == (byte) 1) {
            input = EncodedDataCodec.readString(in);
        }
        else {
            // Any presence byte other than 0 or 1, for example 2, means the stream does not match
            // the written layout, so reading stops with an IOException.
            throw new IOException("Invalid option " + option);
        }
        return new InvokeServiceOperationRequest(serviceId, operationName, input);
    }

}
