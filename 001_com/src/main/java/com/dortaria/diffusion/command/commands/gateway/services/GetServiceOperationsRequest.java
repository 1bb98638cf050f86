/*
 * Immutable request for the operations of one service, identified only by its service id.
 * Equality, hashing and the string form all depend on that id alone.
 * GetServiceOperationsRequestSubSerialiser carries just the id in the encoded body.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.ServiceGatewayRequest;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Requests all of the operations that can be invoked on a particular service.
 *
 */
@Immutable
public final class GetServiceOperationsRequest implements ServiceGatewayRequest {

    /**
     * Not checked for null here, but hashCode and equals both dereference it, so it must be
     * non-null.
     */
    private final Gateway.ServiceId theServiceId;

    /**
     * Constructor
     *
     * @param serviceId the service id
     */
    public GetServiceOperationsRequest(Gateway.ServiceId serviceId) {
        theServiceId = serviceId;
    }

    @Override
    public GatewayRequestType getType() {
        // Constant for every instance, whatever service id the request holds.
        return GatewayRequestType.GET_SERVICE_OPERATIONS;
    }

    @Override
    public Gateway.ServiceId getServiceId() {
        return theServiceId;
    }

    @Override
    public int hashCode() {
        // Delegates to the id's own hash, which keeps it consistent with equals, since that
        // compares only the id.
        return theServiceId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GetServiceOperationsRequest)) {
            return false;
        }
        GetServiceOperationsRequest other = (GetServiceOperationsRequest) obj;
        // Two requests are equal exactly when their service ids are equal.
        return theServiceId.equals(other.theServiceId);
    }

    @Override
    public String toString() {
        // Shows the id through its own toString inside a bracketed label.
        return "GetServiceOperationsRequest [ServiceId=" + theServiceId + ']';
    }
}
