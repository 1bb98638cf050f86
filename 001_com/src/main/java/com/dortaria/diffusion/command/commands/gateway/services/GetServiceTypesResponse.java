/*
 * Immutable reply listing the supported Gateway.ServiceType values, also exposed through
 * GatewayControl.ClientServiceTypes. The constructor takes a read-only snapshot of the given list,
 * so later changes to the caller's list do not show through. Equality, hashing and printing all
 * follow that snapshot.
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
 * Server->Client indicating service types that are supported by this control gateway.
 *
 */
@Immutable
public final class GetServiceTypesResponse implements GatewayResponse, GatewayControl.ClientServiceTypes {

    /**
     * Unmodifiable and fixed at construction, which is what lets the class hand it out directly.
     */
    private final List<Gateway.ServiceType> theServiceTypes;

    /**
     * Constructor
     *
     * @param serviceTypes The supported service types
     */
    public GetServiceTypesResponse(List<Gateway.ServiceType> serviceTypes) {
        // Copies the list into a new ArrayList before wrapping it, so later mutations of
        // serviceTypes are not seen. A null list throws NullPointerException from the ArrayList
        // constructor.
        theServiceTypes = Collections.unmodifiableList(new ArrayList<>(serviceTypes));
    }

    @Override
    public GatewayRequestType getType() {
        // Same type as GetServiceTypesRequest.
        return GatewayRequestType.GET_SERVICE_TYPES;
    }

    @Override
    public List<Gateway.ServiceType> getServiceTypes() {
        // Returns the unmodifiable view, so callers that try to change it get
        // UnsupportedOperationException.
        return theServiceTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof GetServiceTypesResponse)) {
            return false;
        }
        final GetServiceTypesResponse other = (GetServiceTypesResponse) o;
        // List equality is element by element and depends on order, so the same types in a
        // different order are unequal.
        return Objects.equals(theServiceTypes, other.theServiceTypes);
    }

    @Override
    public int hashCode() {
        // Wraps the list hash in Objects.hash, so it matches the list-based equals above.
        return Objects.hash(theServiceTypes);
    }

    @Override
    public String toString() {
        // Labelled ClientServiceTypes rather than with the class name. For example, two types
        // print as ClientServiceTypes [[a, b]], where a and b are the types' own toString output.
        return "ClientServiceTypes [" + theServiceTypes + ']';
    }
}
