/*
 * Asks for the configuration of one service, named by its service ID, and reports the
 * GET_SERVICE_CONFIGURATION type. The ID alone decides equality, hashing and the string form.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.ServiceGatewayRequest;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Model for the Get Service Configuration message.
 */
@Immutable
public final class GetServiceConfigurationRequest
    implements ServiceGatewayRequest {

    private final Gateway.ServiceId theServiceId;

    /**
     * Construct a Get Service Configuration request.
     *
     * @param serviceId Service ID
     */
    public GetServiceConfigurationRequest(Gateway.ServiceId serviceId) {
        // The ID is stored as given; hashCode and equals call it directly, so they rely on it
        // being non-null.
        theServiceId = serviceId;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_SERVICE_CONFIGURATION;
    }

    @Override
    public Gateway.ServiceId getServiceId() {
        return theServiceId;
    }

    @Override
    public int hashCode() {
        return theServiceId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GetServiceConfigurationRequest)) {
            return false;
        }
        final GetServiceConfigurationRequest other =
            (GetServiceConfigurationRequest) obj;
        // Two requests are equal exactly when their service IDs are equal under the ID's own
        // equals.
        return theServiceId.equals(other.theServiceId);
    }

    @Override
    public String toString() {
        // Example: GetServiceConfigurationRequest [ServiceId=ServiceId [Type=t, Name=n]] for a
        // GatewayServiceId.
        return getClass().getSimpleName() + " [ServiceId=" + theServiceId
            + ']';
    }
}
