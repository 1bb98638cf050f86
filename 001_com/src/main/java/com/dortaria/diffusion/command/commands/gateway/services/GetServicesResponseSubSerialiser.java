/*
 * Encodes a GetServicesResponse as a collection of service details, each written by the injected
 * ServiceDetailSerialiser, and decodes it back into a response. The framing comes from the
 * inherited readList and writeCollection helpers.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GetServicesResponse}.
 *
 */
@Immutable
public final class GetServicesResponseSubSerialiser extends GatewayResponseSubSerialiser<GetServicesResponse> {

    /**
     * The same serialiser is used for reading and writing, which keeps the two directions
     * symmetric.
     */
    private final ServiceDetailSerialiser theServiceSerialiser;

    /**
     * Constructor
     *
     * @param serviceSerialiser for {@link com.dortaria.diffusion.gateway.Gateway.ServiceDetail}
     */
    public GetServicesResponseSubSerialiser(ServiceDetailSerialiser serviceSerialiser) {
        theServiceSerialiser = serviceSerialiser;
    }

    @Override
    protected GetServicesResponse readUnchecked(InputStream in) throws IOException {
        // Decodes the element list with the shared detail serialiser, and the response constructor
        // then takes its own copy.
        return new GetServicesResponse(readList(in, theServiceSerialiser));
    }

    @Override
    public void write(OutputStream out, GetServicesResponse response) throws IOException {
        // Must stay in step with readUnchecked, using the same element serialiser and the same
        // collection framing.
        writeCollection(out, theServiceSerialiser, response.getServices());
    }
}
