/*
 * Carries the details of a service to add and reports the ADD_SERVICE type. Equality, hashing and
 * the string form all come from that single service detail.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Model for the add service request message.
 */
@Immutable
public final class AddServiceRequest
    implements GatewayRequest {
    private final Gateway.ServiceDetail theServiceDetail;

    /**
     * Construct an add service request.
     *
     * @param serviceDetail the service detail
     */
    public AddServiceRequest(Gateway.ServiceDetail serviceDetail) {
        // The detail is stored as given; hashCode and equals call methods on it, so they rely on a
        // non-null detail.
        theServiceDetail = serviceDetail;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.ADD_SERVICE;
    }

    /**
     * Returns the service's details.
     *
     * @return The service's details
     */
    public Gateway.ServiceDetail getServiceDetail() {
        return theServiceDetail;
    }

    @Override
    public int hashCode() {
        return theServiceDetail.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AddServiceRequest)) {
            return false;
        }
        final AddServiceRequest other = (AddServiceRequest) obj;
        // Two requests are equal when their details are equal, as decided by the detail's own
        // equals.
        return theServiceDetail.equals(other.theServiceDetail);
    }

    @Override
    public String toString() {
        // The detail's own string form appears inside AddServiceRequest [ServiceDetail=...].
        return "AddServiceRequest [" +
            "ServiceDetail=" + theServiceDetail +
            ']';
    }
}
