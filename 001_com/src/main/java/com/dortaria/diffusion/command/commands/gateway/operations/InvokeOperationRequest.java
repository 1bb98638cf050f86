/*
 * Carries a request to run a named gateway operation with an optional text input, and always
 * reports the INVOKE_OPERATION type. Both values are fixed at construction and drive equality,
 * hashing and the string form.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The operation request data.
 */
@Immutable
public final class InvokeOperationRequest
    implements InvocationRequest {

    private final String theOperationName;
    private final String theInput;

    /**
     * Construct an operation request.
     *
     * @param operationName the operation name
     * @param input the input
     */
    public InvokeOperationRequest(String operationName, String input) {
        // No check is made here; the input may be null, which the serialiser encodes as an absent
        // value.
        theOperationName = operationName;
        theInput = input;
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.INVOKE_OPERATION;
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
        return Objects.hash(theOperationName, theInput);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InvokeOperationRequest)) {
            return false;
        }
        InvokeOperationRequest other = (InvokeOperationRequest) obj;
        // The operation name is compared with its own equals, while the input goes through
        // Objects.equals so that two null inputs match.
        return
            theOperationName.equals(other.theOperationName) &&
            Objects.equals(theInput, other.theInput);
    }

    @Override
    public String toString() {
        // Example: the name "reset" with a null input gives InvokeOperationRequest
        // [OperationName=reset, Input=null].
        return
            getClass().getSimpleName()
                + " [OperationName=" + theOperationName
                + ", Input=" + theInput
                + ']';
    }
}
