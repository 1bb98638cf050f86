package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A sub-serialiser implementation for {@link GetStatusRequest}'s. It doesn't
 * write the type byte.
 *
 * The request has no fields, so nothing is written or read.
 *
 */
@Immutable
public final class GetStatusRequestSubSerialiser
        implements GatewayRequestSubSerialiser<GetStatusRequest> {

    /**
     * Writes zero bytes; completeRead must likewise consume nothing or the stream falls out of
     * step.
     */
    @Override
    public void completeWrite(OutputStream out, GetStatusRequest internal) throws IOException {
        // Nothing to do (see GetStatusRequest)
    }

    /**
     * Returns the shared singleton instead of building a new object, since no fields are read.
     */
    @Override
    public GetStatusRequest completeRead(InputStream in) throws IOException {
        // Nothing to do (see GetStatusRequest)
        return GetStatusRequest.GET_STATUS_REQUEST;
    }
}
