/*
 * A gateway request with no fields, used through one shared instance, whose only state is its
 * GET_STATUS type. Equality and hashing depend on the class and type alone, so any two instances
 * compare equal and hash the same.
 */
package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import net.jcip.annotations.Immutable;

/**
 * The gateway request to establish the status of a client.
 *
 */
@Immutable
public final class GetStatusRequest implements GatewayRequest {

    /**
     * Singleton instance.
     */
    public static final GetStatusRequest GET_STATUS_REQUEST = new GetStatusRequest();

    /**
     * Private so callers use the shared instance, though equals would still accept any other
     * instance of the class.
     */
    private GetStatusRequest() {
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_STATUS;
    }

    @Override
    public int hashCode() {
        return getType().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof GetStatusRequest;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
