/*
 * Encodes an update-service response as a single ServiceDetail, using the same
 * ServiceDetailSerialiser that the request sub-serialiser uses. A given detail is therefore laid
 * out identically in request and response.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Sub-serialiser for {@link UpdateServiceResponse}s for gateway operations.
 *
 */
@Immutable
public final class UpdateServiceResponseSubSerialiser extends GatewayResponseSubSerialiser<UpdateServiceResponse> {

    private final ServiceDetailSerialiser theServiceDetailSerialiser;

    /**
     * Construct.
     *
     * @param serviceDetailSerialiser the service detail serialiser to use
     */
    public UpdateServiceResponseSubSerialiser(final ServiceDetailSerialiser serviceDetailSerialiser) {
        theServiceDetailSerialiser = serviceDetailSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateServiceResponse response) throws IOException {
        theServiceDetailSerialiser.write(out, response.getServiceDetail());
    }

    @Override
    protected UpdateServiceResponse readUnchecked(InputStream in) throws IOException {
        // Unlike the remove-service response, each read builds a new object, because every
        // response carries its own detail.
        return new UpdateServiceResponse(theServiceDetailSerialiser.read(in));
    }

}
