/*
 * Plugs the service case into the shared configuration response serialiser. The only behaviour it
 * adds is choosing the request type that a decoded response carries.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationResponse;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationResponseSubSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the service configuration response.
 *
 */
@Immutable
public final class GetServiceConfigurationResponseSubSerialiser extends GetConfigurationResponseSubSerialiser {

    @Override
    protected GetConfigurationResponse createResponse(String schema, String configuration) {
        // Tags the response with GET_SERVICE_CONFIGURATION, which separates it from configuration
        // responses of other request types.
        return new GetConfigurationResponse(GatewayRequestType.GET_SERVICE_CONFIGURATION, schema, configuration);
    }
}
