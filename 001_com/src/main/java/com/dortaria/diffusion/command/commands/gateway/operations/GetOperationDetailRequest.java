/*
 * Requests detail for one named operation. The request type is fixed at GET_OPERATION_DETAIL, and
 * the operation name is the whole identity of the request.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import net.jcip.annotations.Immutable;

/**
 * Request to get operation detail.
 */
@Immutable
public final class GetOperationDetailRequest implements OperationDetailRequest {
    /**
     * Name of the operation to fetch.
     */
    private final String theOperationName;

    /**
     * Constructor.
     *
     * @param operationName the name of the operation to fetch.
     */
    public GetOperationDetailRequest(final String operationName) {
        theOperationName = operationName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GatewayRequestType getType() {
        // The type is a constant because this class only ever represents one kind of request.
        return GatewayRequestType.GET_OPERATION_DETAIL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOperationName() {
        return theOperationName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes only the operation name, matching equals, which compares nothing else.
        return theOperationName.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GetOperationDetailRequest)) {
            return false;
        }
        final GetOperationDetailRequest other = (GetOperationDetailRequest) obj;
        // Two requests for the same operation name are equal even if created separately, for
        // example when one is decoded from a stream.
        return theOperationName.equals(other.theOperationName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Produces text such as GetOperationDetailRequest [OperationName=start].
        return getClass().getSimpleName() + " [" +
                "OperationName=" + theOperationName +
                ']';
    }
}
