/*
 * Encodes a remove-service request body as its ServiceId alone, passing both directions to the
 * ServiceIdSerialiser given at construction. With the ID format shown, the body is two strings:
 * the type, then the name.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A sub-serialiser for {@link RemoveServiceRequest}s.
 *
 */
@Immutable
public final class RemoveServiceRequestSubSerialiser implements GatewayRequestSubSerialiser<RemoveServiceRequest> {

    private final ServiceIdSerialiser theServiceIdSerialiser;

    /**
     * Construct.
     *
     * @param serviceIdSerialiser the service ID serialiser to use
     */
    public RemoveServiceRequestSubSerialiser(final ServiceIdSerialiser serviceIdSerialiser) {
        theServiceIdSerialiser = serviceIdSerialiser;
    }

    @Override
    public void completeWrite(final OutputStream out, final RemoveServiceRequest request) throws IOException {
        theServiceIdSerialiser.write(out, request.getServiceId());
    }

    @Override
    public RemoveServiceRequest completeRead(InputStream in) throws IOException {
        // Consumes exactly what ServiceIdSerialiser reads, two strings, and wraps the resulting ID
        // in a new request.
        return new RemoveServiceRequest(theServiceIdSerialiser.read(in));
    }

}
