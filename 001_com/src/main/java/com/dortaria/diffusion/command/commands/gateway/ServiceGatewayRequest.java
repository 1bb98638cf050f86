package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.Gateway;

/**
 * Describes a gateway request which applies to a particular service.
 */
public interface ServiceGatewayRequest extends GatewayRequest {
    /**
     * The identifier for the service to which the request applies.
     *
     * @return the identifier for the service to which the request applies.
     */
    Gateway.ServiceId getServiceId();
}
