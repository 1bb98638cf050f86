/*
 * Represents the get operations request, which has no parameters, as one shared instance held in
 * GET_OPERATIONS_REQUEST; the private constructor lets no other code create further instances.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import net.jcip.annotations.Immutable;

/**
 * Get operations request.
 */
@Immutable
public final class GetOperationsRequest implements GatewayRequest {

    /**
     * Singleton instance.
     */
    public static final GetOperationsRequest GET_OPERATIONS_REQUEST =
        new GetOperationsRequest();

    /**
     * Constructor.
     */
    private GetOperationsRequest() {
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_OPERATIONS;
    }

    @Override
    public int hashCode() {
        // Any two instances are equal, so hashing on the fixed request type keeps hashCode
        // consistent with equals.
        return GatewayRequestType.GET_OPERATIONS.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof GetOperationsRequest;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
