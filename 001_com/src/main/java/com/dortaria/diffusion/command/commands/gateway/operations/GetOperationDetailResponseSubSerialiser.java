/*
 * Encodes a GetOperationDetailResponse by delegating entirely to the injected
 * GatewayOperationDetailSerialiser, and on read wraps the decoded detail through an overridable
 * factory. write and readUnchecked are final, so subclasses can change the response object that is
 * built but not the bytes.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSubSerialiser;
import com.dortaria.diffusion.gateway.Gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GetOperationDetailResponse}.
 */
@Immutable
public class GetOperationDetailResponseSubSerialiser extends GatewayResponseSubSerialiser<GetOperationDetailResponse> {

    /**
     * Operation detail serialiser.
     */
    private final GatewayOperationDetailSerialiser theOperationDetailSerialiser;

    /**
     * Constructor.
     *
     * @param operationDetailSerialiser the operation detail serialiser.
     */
    public GetOperationDetailResponseSubSerialiser(
            final GatewayOperationDetailSerialiser operationDetailSerialiser) {
        theOperationDetailSerialiser = operationDetailSerialiser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void write(
            final OutputStream out,
            final GetOperationDetailResponse response) throws IOException {
        // Only the inner detail is written; the request type is not sent, and createResponse
        // restores it on read.
        theOperationDetailSerialiser.write(out, response.getOperationDetail());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final GetOperationDetailResponse readUnchecked(final InputStream in) throws IOException {
        // The detail is fully read before the factory runs, so an override receives a complete
        // OperationDetail.
        return createResponse(theOperationDetailSerialiser.read(in));
    }

    /**
     * Factory method for the response. Subclasses may override it.
     */
    protected GetOperationDetailResponse createResponse(final Gateway.OperationDetail operationDetail) {
        // Tags every decoded detail as a GET_OPERATION_DETAIL response unless a subclass overrides
        // this method.
        return new GetOperationDetailResponse(GatewayRequestType.GET_OPERATION_DETAIL, operationDetail);
    }

}
