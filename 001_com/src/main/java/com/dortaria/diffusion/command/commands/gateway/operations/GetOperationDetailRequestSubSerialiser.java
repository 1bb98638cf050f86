/*
 * Serialises a GetOperationDetailRequest as just its operation name string; reading builds a fresh
 * request from that string.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GetOperationDetailRequest}.
 */
@Immutable
public final class GetOperationDetailRequestSubSerialiser
        implements GatewayRequestSubSerialiser<GetOperationDetailRequest> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void completeWrite(
            final OutputStream out,
            final GetOperationDetailRequest request) throws IOException {
        // Only the name is written; the request's fixed type is not part of these bytes.
        EncodedDataCodec.writeString(out, request.getOperationName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GetOperationDetailRequest completeRead(
            final InputStream in) throws IOException {
        // Each read yields a new object, which still equals any other request for the same name.
        return new GetOperationDetailRequest(EncodedDataCodec.readString(in));
    }
}
