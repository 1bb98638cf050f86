/*
 * Writes and reads the body of a GetServiceOperationsRequest. That body is solely the service id,
 * encoded by the injected ServiceIdSerialiser.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GetServiceOperationsRequest}.
 *
 */
@Immutable
public final class GetServiceOperationsRequestSubSerialiser
    implements GatewayRequestSubSerialiser<GetServiceOperationsRequest> {

    private final ServiceIdSerialiser theServiceIdSerialiser;

    /**
     * Constructor
     *
     * @param serviceIdSerialiser for {@link com.dortaria.diffusion.gateway.Gateway.ServiceId}
     */
    public GetServiceOperationsRequestSubSerialiser(ServiceIdSerialiser serviceIdSerialiser) {
        theServiceIdSerialiser = serviceIdSerialiser;
    }

    @Override
    public void completeWrite(OutputStream out, GetServiceOperationsRequest request) throws IOException {
        // Nothing else is written, so the body is exactly the encoded service id.
        theServiceIdSerialiser.write(out, request.getServiceId());
    }

    @Override
    public GetServiceOperationsRequest completeRead(InputStream in) throws IOException {
        // Reads one service id and wraps it in a new request. No further bytes are consumed.
        return new GetServiceOperationsRequest(theServiceIdSerialiser.read(in));
    }
}
