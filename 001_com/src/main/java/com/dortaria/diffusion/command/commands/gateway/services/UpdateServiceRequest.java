/*
 * An immutable gateway request to update a service. It carries a ServiceDetail and reports
 * UPDATE_SERVICE as its type. Equality and hash code delegate to that detail, so two requests are
 * equal exactly when their details are.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.gateway.Gateway.ServiceDetail;

import net.jcip.annotations.Immutable;

/**
 * A gateway request to update a service.
 *
 */
@Immutable
public final class UpdateServiceRequest implements GatewayRequest {

    /**
     * Set once in the constructor; equals and hashCode dereference it, so it must not be null.
     */
    private final ServiceDetail theServiceDetail;

    /**
     * Construct.
     *
     * @param serviceDetail the service details to use
     */
    public UpdateServiceRequest(final ServiceDetail serviceDetail) {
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
        if (this == obj) {
            return true;
        }

        // instanceof is false for null, so equals(null) returns false before the detail is
        // compared.
        if (!(obj instanceof UpdateServiceRequest)) {
            return false;
        }

        final UpdateServiceRequest other = (UpdateServiceRequest) obj;
        return theServiceDetail.equals(other.theServiceDetail);
    }

    @Override
    public String toString() {
        return "UpdateServiceRequest [ServiceDetail=" + theServiceDetail + ']';
    }

}
