package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import net.jcip.annotations.Immutable;

/**
 * Retrieves the services that are currently being managed by this gateway.
 *
 */
@Immutable
public final class GetServicesRequest implements GatewayRequest {

    /**
     * Singleton instance as there are no parameters
     */
    public static final GetServicesRequest GET_SERVICES_REQUEST = new GetServicesRequest();

    /**
     * The only instance is GET_SERVICES_REQUEST, because the request has no parameters to tell
     * instances apart.
     */
    private GetServicesRequest() {
        // Private constructor for singleton
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_SERVICES;
    }

    @Override
    public int hashCode() {
        // All instances are equal, so a constant hash taken from the type tag keeps hashCode
        // consistent with equals.
        return GatewayRequestType.GET_SERVICES.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof GetServicesRequest;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
