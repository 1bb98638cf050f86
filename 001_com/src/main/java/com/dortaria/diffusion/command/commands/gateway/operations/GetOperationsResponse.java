/*
 * Holds the result of a get operations request: the request type and an unmodifiable copy of the
 * operations list. It serves both as a gateway response and as the client operations view.
 * Equality and hashing come from these two fields, and the string form shows only the operations.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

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
 * The client operation response for an operation request.
 */
@Immutable
public final class GetOperationsResponse
    implements GatewayResponse, GatewayControl.ClientOperations {

    private final GatewayRequestType theRequestType;
    private final List<Gateway.Operation> theOperations;

    /**
     * Construct a operation response.
     *
     * @param requestType The request type.
     * @param operations The list of operations.
     */
    public GetOperationsResponse(
        GatewayRequestType requestType,
        List<Gateway.Operation> operations) {

        theRequestType = requestType;
        // Copying first means later changes to the caller's list do not show through here, and the
        // unmodifiable wrapper stops callers of getOperations from altering the held list; a null
        // list fails here in the ArrayList constructor.
        theOperations =
            Collections.unmodifiableList(new ArrayList<>(operations));
    }

    @Override
    public GatewayRequestType getType() {
        return theRequestType;
    }

    @Override
    public List<Gateway.Operation> getOperations() {
        return theOperations;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GetOperationsResponse)) {
            return false;
        }

        final GetOperationsResponse other = (GetOperationsResponse) o;
        // Request types are compared by reference, and the lists are compared element by element
        // in order.
        return theRequestType == other.theRequestType &&
            Objects.equals(theOperations, other.theOperations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theRequestType, theOperations);
    }

    @Override
    public String toString() {
        return "ClientOperations [" + theOperations + ']';
    }
}
