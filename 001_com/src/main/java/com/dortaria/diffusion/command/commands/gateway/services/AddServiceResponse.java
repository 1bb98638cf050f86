/*
 * Models the reply to an add service request as the resulting service detail and reports the
 * ADD_SERVICE type. Equality, hashing and the string form all come from that detail.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.Immutable;

/**
 * Model for the add service response message.
 */
@Immutable
public final class AddServiceResponse
    implements GatewayResponse {

    private final Gateway.ServiceDetail theServiceDetail;

    /**
     * Construct an add service response.
     *
     * @param serviceDetail Service detail
     */
    public AddServiceResponse(Gateway.ServiceDetail serviceDetail) {
        // The detail is stored as given; hashCode and equals call methods on it, so they rely on
        // it being non-null.
        theServiceDetail = serviceDetail;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.ADD_SERVICE;
    }

    /**
     * Returns the service detail.
     *
     * @return The service detail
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
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AddServiceResponse)) {
            return false;
        }
        final AddServiceResponse other = (AddServiceResponse) obj;
        // Equal responses hold equal details, judged by the detail's own equals; the type is
        // fixed, so it needs no comparison.
        return theServiceDetail.equals(other.theServiceDetail);
    }

    @Override
    public String toString() {
        // The detail's string form appears between the brackets.
        return "AddServiceResponse [" +
            "ServiceDetail=" + theServiceDetail +
            ']';
    }
}
