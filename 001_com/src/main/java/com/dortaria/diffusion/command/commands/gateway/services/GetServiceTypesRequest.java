/*
 * Parameterless request for the supported service types, exposed as one shared constant. Equality
 * is by class alone, and hashCode is fixed, so any instance is interchangeable with
 * GET_SERVICE_TYPES_REQUEST.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import net.jcip.annotations.Immutable;

/**
 * Retrieves the supported gateway service types.
 *
 */
@Immutable
public final class GetServiceTypesRequest implements GatewayRequest {

    /**
     * Singleton instance as there are no parameters
     */
    public static final GetServiceTypesRequest GET_SERVICE_TYPES_REQUEST =
        new GetServiceTypesRequest();

    private GetServiceTypesRequest() {
        // Private constructor for singleton
    }

    @Override
    public GatewayRequestType getType() {
        // Fixed, because the request has no fields.
        return GatewayRequestType.GET_SERVICE_TYPES;
    }

    @Override
    public int hashCode() {
        // A constant hash keeps this consistent with equals, which treats all instances as equal.
        return GatewayRequestType.GET_SERVICE_TYPES.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Every GetServiceTypesRequest is equal, since there is no state to compare.
        return obj instanceof GetServiceTypesRequest;
    }

    @Override
    public String toString() {
        // Prints just the simple class name, GetServiceTypesRequest, because there is no state to
        // show.
        return getClass().getSimpleName();
    }
}
