/*
 * Encodes a GetServiceTypesResponse as a collection of service types, each written by the injected
 * AbstractSerialiser, and decodes that collection back into a new response. The collection framing
 * comes from the inherited writeCollection and readList helpers.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSubSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GetServiceTypesResponse}.
 *
 */
@Immutable
public final class GetServiceTypesResponseSubSerialiser extends GatewayResponseSubSerialiser<GetServiceTypesResponse> {

    /**
     * Shared by read and write, so both directions encode each element the same way.
     */
    private final AbstractSerialiser<Gateway.ServiceType> theServiceTypeSerialiser;

    /**
     * Constructor
     *
     * @param serviceTypeSerialiser for {@link Gateway.ServiceType}
     */
    public GetServiceTypesResponseSubSerialiser(AbstractSerialiser<Gateway.ServiceType> serviceTypeSerialiser) {
        theServiceTypeSerialiser = serviceTypeSerialiser;
    }

    @Override
    protected GetServiceTypesResponse readUnchecked(InputStream in) throws IOException {
        // readList decodes the elements with the same serialiser used for writing, and the
        // response constructor then copies the result into its own list.
        return new GetServiceTypesResponse(readList(in, theServiceTypeSerialiser));
    }

    @Override
    public void write(OutputStream out, GetServiceTypesResponse response) throws IOException {
        // Must mirror readUnchecked, using the same element serialiser and the same base
        // collection format, or a written response would not read back.
        writeCollection(out, theServiceTypeSerialiser, response.getServiceTypes());
    }
}
