/*
 * Holds the reply to an invoke operation request: the request type it answers and the operation's
 * output, which may be null. It serves both as a gateway response and as the operation response
 * view, and its equality and hashing come from those two fields.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.control.GatewayControl;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The operation response for a operation request.
 */
@Immutable
public final class InvokeOperationResponse
    implements GatewayResponse, GatewayControl.OperationResponse {

    private final GatewayRequestType theRequestType;
    private final String theOutput;

    /**
     * Construct a operation response.
     *
     * @param requestType The request type.
     * @param output The output.
     */
    public InvokeOperationResponse(
        GatewayRequestType requestType,
        String output) {

        theRequestType = requestType;
        theOutput = output;
    }

    @Override
    public GatewayRequestType getType() {
        return theRequestType;
    }

    @Override
    public String getOutput() {
        return theOutput;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InvokeOperationResponse)) {
            return false;
        }

        final InvokeOperationResponse other = (InvokeOperationResponse) o;
        // Request types are compared by reference and outputs with Objects.equals, so two null
        // outputs count as equal.
        return theRequestType == other.theRequestType &&
            Objects.equals(theOutput, other.theOutput);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theRequestType, theOutput);
    }

    @Override
    public String toString() {
        // The request type is left out of the string form; only the output appears.
        return "OperationResponse [Output=" + theOutput + ']';
    }
}
