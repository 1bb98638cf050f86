/*
 * Writes no bytes for a remove-service response. On read it consumes nothing and returns the
 * shared singleton, since the response carries no data.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Sub-serialiser for {@link RemoveServiceResponse}s for gateway operations.
 *
 */
@Immutable
public final class RemoveServiceResponseSubSerialiser extends GatewayResponseSubSerialiser<RemoveServiceResponse> {

    @Override
    public void write(OutputStream out, RemoveServiceResponse value) throws IOException {
        // No attributes.
    }

    @Override
    protected RemoveServiceResponse readUnchecked(InputStream in) throws IOException {
        // Returning the shared instance avoids building an object that would compare equal to it
        // anyway.
        return RemoveServiceResponse.REMOVE_SERVICE_RESPONSE;
    }

}
