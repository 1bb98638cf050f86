/*
 * An immutable reply to an update-service request, carrying a ServiceDetail and reporting
 * UPDATE_SERVICE, the same type tag the request uses. Equality and hash code rest on the detail
 * alone, so a response equals another exactly when their details are equal.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.Gateway.ServiceDetail;

import net.jcip.annotations.Immutable;

/**
 * A gateway response for a specific {@link UpdateServiceRequest}.
 *
 */
@Immutable
public final class UpdateServiceResponse implements GatewayResponse {

    /**
     * Set once in the constructor; hashCode and equals dereference it, so it must be non-null.
     */
    private final ServiceDetail theServiceDetail;

    /**
     * Construct.
     *
     * @param serviceDetail the service details
     */
    public UpdateServiceResponse(final ServiceDetail serviceDetail) {
        theServiceDetail = serviceDetail;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.UPDATE_SERVICE;
    }

    /**
     * @return the service details
     */
    public ServiceDetail getServiceDetail() {
        return theServiceDetail;
    }

    @Override
    public int hashCode() {
        return theServiceDetail.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof UpdateServiceResponse)) {
            return false;
        }

        final UpdateServiceResponse other = (UpdateServiceResponse) obj;
        return theServiceDetail.equals(other.theServiceDetail);
    }

    @Override
    public String toString() {
        return "UpdateServiceResponse [ServiceDetail=" + theServiceDetail + ']';
    }

}
