/*
 * Encodes an add service response as nothing more than its service detail, using the service
 * detail serialiser it is given in both directions.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The add service response message serialiser.
 */
@Immutable
public final class AddServiceResponseSubSerialiser
    extends GatewayResponseSubSerialiser<AddServiceResponse> {

    private final ServiceDetailSerialiser theServiceDetailSerialiser;

    /**
     * Constructor.
     *
     * @param serviceDetailSerialiser the service detail serialiser
     */
    public AddServiceResponseSubSerialiser(
            ServiceDetailSerialiser serviceDetailSerialiser) {
        theServiceDetailSerialiser = serviceDetailSerialiser;
    }

    @Override
    public void write(OutputStream out, AddServiceResponse model) throws IOException {
        // The response body is exactly the encoded detail, so write and readUnchecked must stay in
        // step with that serialiser.
        theServiceDetailSerialiser.write(out, model.getServiceDetail());
    }

    @Override
    protected AddServiceResponse readUnchecked(InputStream in) throws IOException {
        // Decodes one detail and wraps it in a new response.
        return new AddServiceResponse(theServiceDetailSerialiser.read(in));
    }
}
