/*
 * Writes and reads an add service request by handing the whole body to the service detail
 * serialiser it is given, so the request adds no bytes of its own.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The add service request message serialiser.
 */
@Immutable
public final class AddServiceRequestSubSerialiser
    implements GatewayRequestSubSerialiser<AddServiceRequest> {
    private final ServiceDetailSerialiser theServiceDetailSerialiser;

    /**
     * Constructor.
     *
     * @param serviceDetailSerialiser the service detail serialiser
     */
    public AddServiceRequestSubSerialiser(
            ServiceDetailSerialiser serviceDetailSerialiser) {
        theServiceDetailSerialiser = serviceDetailSerialiser;
    }

    @Override
    public void completeWrite(OutputStream out, AddServiceRequest model)
        throws IOException {
        // The body is just the encoded detail.
        theServiceDetailSerialiser.write(out, model.getServiceDetail());
    }

    @Override
    public AddServiceRequest completeRead(InputStream in)
        throws IOException {
        // Reading mirrors writing: one detail is decoded and wrapped in a new request.
        return new AddServiceRequest(theServiceDetailSerialiser.read(in));
    }
}
