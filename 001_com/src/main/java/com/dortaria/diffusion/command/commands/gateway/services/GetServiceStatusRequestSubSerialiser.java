/*
 * Writes and reads the body of a GetServiceStatusRequest. That body holds only the service id,
 * encoded by the injected ServiceIdSerialiser.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GetServiceStatusRequest}.
 *
 */
@Immutable
public final class GetServiceStatusRequestSubSerialiser implements GatewayRequestSubSerialiser<GetServiceStatusRequest> {

    private final ServiceIdSerialiser theServiceIdSerialiser;

    /**
     * Constructor
     *
     * @param serviceIdSerialiser for {@link com.dortaria.diffusion.gateway.Gateway.ServiceId}
     */
    public GetServiceStatusRequestSubSerialiser(ServiceIdSerialiser serviceIdSerialiser) {
        theServiceIdSerialiser = serviceIdSerialiser;
    }

    @Override
    public void completeWrite(OutputStream out, GetServiceStatusRequest request) throws IOException {
        // The service id is the only content, so the body is exactly its encoding.
        theServiceIdSerialiser.write(out, request.getServiceId());
    }

    @Override
    public GetServiceStatusRequest completeRead(InputStream in) throws IOException {
        // Consumes one encoded service id and builds a fresh request from it.
        return new GetServiceStatusRequest(theServiceIdSerialiser.read(in));
    }
}
