/*
 * Handles the empty body of GetServicesRequest. Writing emits nothing, and reading returns the
 * shared GET_SERVICES_REQUEST constant.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GetServicesRequest}.
 *
 */
@Immutable
public final class GetServicesRequestSubSerialiser implements GatewayRequestSubSerialiser<GetServicesRequest> {

    /**
     * The request has no parameters, so its body is zero bytes.
     */
    @Override
    public void completeWrite(OutputStream out, GetServicesRequest request) throws IOException {
    }

    @Override
    public GetServicesRequest completeRead(InputStream in) throws IOException {
        // Reads nothing from the stream, so every decoded request is the same constant object.
        return GetServicesRequest.GET_SERVICES_REQUEST;
    }
}
