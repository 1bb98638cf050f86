/*
 * Wraps a Gateway.OperationDetail together with the request type it answers. It is itself a
 * Gateway.OperationDetail, forwarding the description, input schema and output schema to the
 * wrapped detail. The wrapped detail is what gets serialised, and equality combines the request
 * type with the wrapped detail's own equals.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Operation detail response.
 */
@Immutable
public final class GetOperationDetailResponse
        implements GatewayResponse, Gateway.OperationDetail {
    /**
     * The type of the response.
     */
    private final GatewayRequestType theRequestType;

    /**
     * The operation detail.
     */
    private final Gateway.OperationDetail theOperationDetail;

    /**
     * Constructor.
     *
     * @param requestType the type of the request.
     * @param operationDetail the operation detail.
     */
    public GetOperationDetailResponse(
            final GatewayRequestType requestType,
            final Gateway.OperationDetail operationDetail) {
        theRequestType = requestType;
        theOperationDetail = operationDetail;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GatewayRequestType getType() {
        return theRequestType;
    }

    /**
     * @return operation detail.
     */
    public Gateway.OperationDetail getOperationDetail() {
        // Exposes the inner detail so the serialiser can encode it directly rather than this
        // wrapper.
        return theOperationDetail;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return theOperationDetail.getDescription();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInputSchema() {
        // May be null, since the detail serialiser decodes an absent schema as null.
        return theOperationDetail.getInputSchema();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOutputSchema() {
        return theOperationDetail.getOutputSchema();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GetOperationDetailResponse)) {
            return false;
        }
        final GetOperationDetailResponse other = (GetOperationDetailResponse) o;
        // Two responses are equal only when both the request type and the wrapped details match.
        return theRequestType == other.theRequestType &&
                theOperationDetail.equals(other.theOperationDetail);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hash(theRequestType, theOperationDetail);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Shows only the wrapped detail, so two responses that differ only in request type print
        // the same text.
        return theOperationDetail.toString();
    }
}
