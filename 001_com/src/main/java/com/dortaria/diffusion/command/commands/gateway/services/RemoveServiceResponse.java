/*
 * A reply to a remove-service request that holds no state. One shared instance is enough, and the
 * private constructor prevents other instances from being created outside this class.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;

import net.jcip.annotations.Immutable;

/**
 * A gateway response for a specific {@link RemoveServiceRequest}.
 *
 */
@Immutable
public final class RemoveServiceResponse implements GatewayResponse {

    /**
     * The server response with no parameters.
     */
    public static final RemoveServiceResponse REMOVE_SERVICE_RESPONSE = new RemoveServiceResponse();

    private RemoveServiceResponse() {
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.REMOVE_SERVICE;
    }

    @Override
    public int hashCode() {
        // Every instance equals every other, so all must share one hash; the request type's hash
        // serves as that constant.
        return GatewayRequestType.REMOVE_SERVICE.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof RemoveServiceResponse)) {
            return false;
        }
        // Any RemoveServiceResponse counts as equal, because there are no fields to compare.
        return true;
    }

    @Override
    public String toString() {
        // Prints only the class name because there is no state to show.
        return this.getClass().getSimpleName();
    }

}
