package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;

/**
 * The request to perform an operation.
 */
public interface InvocationRequest
    extends GatewayRequest {

    /**
     * The operation name to invoke.
     *
     * @return the operation name
     */
    String getOperationName();

    /**
     * The input to the operation.
     *
     * @return the input
     */
    String getInput();
}
