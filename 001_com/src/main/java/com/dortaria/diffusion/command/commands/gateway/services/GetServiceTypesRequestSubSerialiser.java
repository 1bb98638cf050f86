/*
 * Handles the empty body of GetServiceTypesRequest. Nothing is written, and reading returns the
 * shared constant.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GetServiceTypesRequest}.
 *
 */
@Immutable
public final class GetServiceTypesRequestSubSerialiser implements GatewayRequestSubSerialiser<GetServiceTypesRequest> {

    /**
     * The request carries no data, so the body is zero bytes.
     */
    @Override
    public void completeWrite(OutputStream out, GetServiceTypesRequest request) throws IOException {
    }

    @Override
    public GetServiceTypesRequest completeRead(InputStream in) throws IOException {
        // Reads nothing from the stream and returns the constant, so a decoded request is the same
        // object as GET_SERVICE_TYPES_REQUEST.
        return GetServiceTypesRequest.GET_SERVICE_TYPES_REQUEST;
    }
}
