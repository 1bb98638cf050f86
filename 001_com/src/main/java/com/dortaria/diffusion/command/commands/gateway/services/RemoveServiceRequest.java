/*
 * An immutable gateway request that names the service to remove. It carries only a ServiceId and
 * reports REMOVE_SERVICE as its type. Equality and hash code both rest on the ServiceId alone, so
 * two requests for the same service are equal and hash alike.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.gateway.Gateway.ServiceId;

import net.jcip.annotations.Immutable;

/**
 * A gateway request to remove a service by ID.
 *
 */
@Immutable
public final class RemoveServiceRequest implements GatewayRequest {

    /**
     * Set once in the constructor; hashCode and equals dereference it directly, so it must not be
     * null.
     */
    private final ServiceId theServiceId;

    /**
     * Construct.
     *
     * @param serviceId the service ID of the service to remove
     */
    public RemoveServiceRequest(final ServiceId serviceId) {
        theServiceId = serviceId;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.REMOVE_SERVICE;
    }

    /**
     * @return the service ID
     */
    public ServiceId getServiceId() {
        return theServiceId;
    }

    @Override
    public int hashCode() {
        return theServiceId.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        // instanceof is false for null, so equals(null) returns false without touching the ID.
        if (!(obj instanceof RemoveServiceRequest)) {
            return false;
        }

        final RemoveServiceRequest other = (RemoveServiceRequest) obj;
        return theServiceId.equals(other.theServiceId);
    }

    @Override
    public String toString() {
        return "RemoveServiceRequest [ServiceId=" + theServiceId + ']';
    }

}
