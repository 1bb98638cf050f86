/*
 * Immutable reply listing the Gateway.ServiceDetail entries this gateway reports, also exposed
 * through GatewayControl.ClientServices. The constructor snapshots the given list into a read-only
 * copy. Equality, hashing and the string form are all based on that copy.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Server->Client. All services currently managed and running on this control gateway.
 *
 */
@Immutable
public final class GetServicesResponse implements GatewayResponse, GatewayControl.ClientServices {

    /**
     * Unmodifiable and set once, so returning it from getServices exposes no mutable state.
     */
    private final List<Gateway.ServiceDetail> theServices;

    /**
     * Constructor
     *
     * @param services the currently running services to report on
     */
    public GetServicesResponse(List<Gateway.ServiceDetail> services) {
        // Copies before wrapping, so later changes to the caller's list are not seen. A null list
        // throws NullPointerException from the ArrayList constructor.
        theServices = Collections.unmodifiableList(new ArrayList<>(services));
    }

    @Override
    public GatewayRequestType getType() {
        // The same type that GetServicesRequest reports.
        return GatewayRequestType.GET_SERVICES;
    }

    @Override
    public List<Gateway.ServiceDetail> getServices() {
        // Returns the read-only view, so any attempt to modify it throws
        // UnsupportedOperationException.
        return theServices;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof GetServicesResponse)) {
            return false;
        }
        final GetServicesResponse other = (GetServicesResponse) o;
        // Compares the lists element by element in order, so the same services in a different
        // order are unequal.
        return Objects.equals(theServices, other.theServices);
    }

    @Override
    public int hashCode() {
        // Derived from the list's hash, which keeps it consistent with the list comparison in
        // equals.
        return Objects.hash(theServices);
    }

    @Override
    public String toString() {
        // Labelled ClientServices rather than with the class name, with the list printed inside
        // the brackets.
        return "ClientServices [" + theServices + ']';
    }
}
