/*
 * Encodes the body of a GetServiceOperationDetailRequest as a service id followed by an operation
 * name, and decodes it in the same order. The service id format is delegated to the injected
 * ServiceIdSerialiser, and the name uses EncodedDataCodec string encoding.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GetServiceOperationDetailRequest}.
 *
 */
@Immutable
public final class GetServiceOperationDetailRequestSubSerialiser
    implements GatewayRequestSubSerialiser<GetServiceOperationDetailRequest> {

    private final ServiceIdSerialiser theServiceIdSerialiser;

    /**
     * Constructor
     *
     * @param serviceIdSerialiser for {@link com.dortaria.diffusion.gateway.Gateway.ServiceId}
     */
    public GetServiceOperationDetailRequestSubSerialiser(ServiceIdSerialiser serviceIdSerialiser) {
        theServiceIdSerialiser = serviceIdSerialiser;
    }

    @Override
    public void completeWrite(OutputStream out, GetServiceOperationDetailRequest request) throws IOException {
        // The order matters because completeRead consumes the service id first. Swapping these two
        // writes would misread both fields.
        theServiceIdSerialiser.write(out, request.getServiceId());
        EncodedDataCodec.writeString(out, request.getOperationName());
    }

    @Override
    public GetServiceOperationDetailRequest completeRead(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the service id is read before the
        // operation name, matching the write order.
        return new GetServiceOperationDetailRequest(
            theServiceIdSerialiser.read(in),
            EncodedDataCodec.readString(in));
    }
}
