/*
 * Encodes an update-service request body by handing its ServiceDetail to the injected
 * ServiceDetailSerialiser. On read it wraps the decoded detail in a new request. With the format
 * shown, the body is the ID strings, then the description and the configuration, each behind its
 * own presence byte.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A sub-serialiser for {@link UpdateServiceRequest}s.
 *
 */
@Immutable
public final class UpdateServiceRequestSubSerialiser implements GatewayRequestSubSerialiser<UpdateServiceRequest> {

    private final ServiceDetailSerialiser theServiceDetailSerialiser;

    /**
     * Construct.
     *
     * @param serviceDetailSerialiser the service detail serialiser to use
     */
    public UpdateServiceRequestSubSerialiser(final ServiceDetailSerialiser serviceDetailSerialiser) {
        theServiceDetailSerialiser = serviceDetailSerialiser;
    }

    @Override
    public void completeWrite(final OutputStream out, final UpdateServiceRequest request) throws IOException {
        theServiceDetailSerialiser.write(out, request.getServiceDetail());
    }

    @Override
    public UpdateServiceRequest completeRead(InputStream in) throws IOException {
        // Reads whatever ServiceDetailSerialiser consumes, so any change to that layout changes
        // this body too.
        return new UpdateServiceRequest(theServiceDetailSerialiser.read(in));
    }

}
