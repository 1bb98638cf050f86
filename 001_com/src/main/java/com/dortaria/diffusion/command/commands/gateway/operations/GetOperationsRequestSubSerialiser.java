/*
 * Serialises the get operations request, which carries no payload: writing adds no bytes, and
 * reading consumes none and returns the shared request instance.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Get operations request message serialiser.
 */
@Immutable
public final class GetOperationsRequestSubSerialiser
    implements GatewayRequestSubSerialiser<GetOperationsRequest> {

    @Override
    public void completeWrite(OutputStream out, GetOperationsRequest model)
        throws IOException {
    }

    @Override
    public GetOperationsRequest completeRead(InputStream in)
        throws IOException {
        // Nothing is read from the stream, because the shared instance stands for every such
        // request.
        return GetOperationsRequest.GET_OPERATIONS_REQUEST;
    }
}
