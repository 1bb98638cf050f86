package com.dortaria.diffusion.command.commands.gateway;

/**
 * Response to a {@link GatewayRequest}.
 */
public interface GatewayResponse {

    /**
     * Get the type of the request this responds to.
     *
     * @return the request type
     */
    GatewayRequestType getType();
}
