package com.dortaria.diffusion.command.commands.gateway;

/**
 * Gateway service request interface.
 *
 */
public interface GatewayRequest {

    /**
     * Get the request type.
     *
     * @return the request type
     */
    GatewayRequestType getType();
}
