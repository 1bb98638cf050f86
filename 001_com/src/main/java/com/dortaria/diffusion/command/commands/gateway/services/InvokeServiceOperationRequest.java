package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.ServiceGatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.InvocationRequest;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Client->Server request to invoke an operation on a target service. The input data will be specific to the invoked
 * operation.
 *
 */
@Immutable
public final class InvokeServiceOperationRequest implements ServiceGatewayRequest, InvocationRequest {

    private final Gateway.ServiceId theServiceId;
    private final String theOperationName;
    private final String theInput;

    /**
     * Constructor
     *
     * @param serviceId the service id
     * @param operationName the operation to be invoked on the service
     * @param input input data for the invocation, specific to the operation being invoked
     */
    public InvokeServiceOperationRequest(Gateway.ServiceId serviceId, String operationName, String input) {
        // Only theInput may be null safely; equals dereferences the service id and operation name
        // without a null check.
        theServiceId = serviceId;
        theOperationName = operationName;
        theInput = input;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.INVOKE_SERVICE_OPERATION;
    }

    @Override
    public Gateway.ServiceId getServiceId() {
        return theServiceId;
    }

    @Override
    public String getOperationName() {
        return theOperationName;
    }

    @Override
    public String getInput() {
        return theInput;
    }

    @Override
    public int hashCode() {
        // Covers the same three fields as equals, and Objects.hash tolerates a null input.
        return Objects.hash(theServiceId, theOperationName, theInput);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InvokeServiceOperationRequest)) {
            return false;
        }
        InvokeServiceOperationRequest other = (InvokeServiceOperationRequest) obj;
        // Only the input goes through Objects.equals, so two requests with null input are equal,
        // while a null id or name throws.
        return theServiceId.equals(other.theServiceId)
            && theOperationName.equals(other.theOperationName)
            && Objects.equals(theInput, other.theInput);
    }

    @Override
    public String toString() {
        // Prints the input in full, so a large operation payload makes this string large.
        return getClass().getSimpleName() + " [ServiceId=" + theServiceId + ", OperationName=" + theOperationName
            + ", Input=" + theInput + ']';
    }
}
