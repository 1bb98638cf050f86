/*
 * Immutable request for the status of one service, keyed only by its service id. Equality, hashing
 * and the string form all depend on that id. GetServiceStatusRequestSubSerialiser encodes nothing
 * but the id.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.ServiceGatewayRequest;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Requests the status of a particular service.
 *
 */
@Immutable
public final class GetServiceStatusRequest implements ServiceGatewayRequest {

    /**
     * Stored without a null check, but hashCode and equals call methods on it, so it must be
     * non-null.
     */
    private final Gateway.ServiceId theServiceId;

    /**
     * Constructor
     *
     * @param serviceId the service id
     */
    public GetServiceStatusRequest(Gateway.ServiceId serviceId) {
        theServiceId = serviceId;
    }

    @Override
    public GatewayRequestType getType() {
        // Fixed for every instance.
        return GatewayRequestType.GET_SERVICE_STATUS;
    }

    @Override
    public Gateway.ServiceId getServiceId() {
        return theServiceId;
    }

    @Override
    public int hashCode() {
        // Uses the id's hash alone, matching equals, which compares only the id.
        return theServiceId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GetServiceStatusRequest)) {
            return false;
        }
        GetServiceStatusRequest other = (GetServiceStatusRequest) obj;
        // Equal exactly when the service ids are equal. Because the class is final, instanceof
        // acts as an exact class test.
        return theServiceId.equals(other.theServiceId);
    }

    @Override
    public String toString() {
        // Shows the id through its own toString.
        return "GetServiceStatusRequest [ServiceId=" + theServiceId + ']';
    }
}
