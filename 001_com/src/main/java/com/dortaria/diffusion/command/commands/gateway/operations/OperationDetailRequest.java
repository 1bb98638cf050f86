package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;

/**
 * Descriptor for requests relating to a management operation.
 */
public interface OperationDetailRequest
    extends GatewayRequest {

    /**
     * Returns the operation name.
     *
     * @return The operation name
     */
    String getOperationName();
}
