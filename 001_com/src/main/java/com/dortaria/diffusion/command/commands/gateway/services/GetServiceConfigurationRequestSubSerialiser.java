/*
 * Encodes a get service configuration request as just its service ID, handing both writing and
 * reading to the service ID serialiser supplied at construction.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The Get Service Configuration request message serialiser.
 */
@Immutable
public final class GetServiceConfigurationRequestSubSerialiser
    implements GatewayRequestSubSerialiser<GetServiceConfigurationRequest> {

    private final ServiceIdSerialiser theServiceIdSerialiser;

    /**
     * Constructor.
     *
     * @param serviceIdSerialiser the service ID serialiser
     */
    public GetServiceConfigurationRequestSubSerialiser(
            ServiceIdSerialiser serviceIdSerialiser) {
        theServiceIdSerialiser = serviceIdSerialiser;
    }

    @Override
    public void completeWrite(
            OutputStream out,
            GetServiceConfigurationRequest model)
        throws IOException {
        // The body is exactly the encoded ID, so the layout changes only if that serialiser
        // changes.
        theServiceIdSerialiser.write(out, model.getServiceId());
    }

    @Override
    public GetServiceConfigurationRequest completeRead(InputStream in)
        throws IOException {
        // Reading consumes one encoded ID and wraps it in a new request, mirroring completeWrite.
        return new GetServiceConfigurationRequest(
            theServiceIdSerialiser.read(in));
    }
}
