/*
 * Asks the chosen request stream for its configuration and answers through a responder that wraps
 * the schema and configuration in a GetConfigurationResponse. The response carries the original
 * request type, so this one handler serves both main-gateway and service configuration requests.
 * handleRequest returns at once, and the stream replies whenever it calls respond.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationResponse;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.gateway.Gateway.ConfigurationResponder;
import com.dortaria.diffusion.gateway.Gateway.RequestStream;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Handler for requests to get the configuration or service configuration.
 *
 */
@Immutable
final class GetConfigurationRequestHandler implements GatewayRequestHandler<GatewayRequest> {

    @Override
    public void handleRequest(
            GatewayRequest request,
            RequestStream requestStream,
            ServiceCallback<GatewayResponse> callback) {
        // The responder holds the request type and the callback, so the stream can reply after
        // this method returns.
        requestStream.getConfiguration(new ConfigurationResponderImpl(request.getType(), callback));
    }

    private static final class ConfigurationResponderImpl extends AbstractGatewayResponder implements ConfigurationResponder {

        /**
         * Echoed in the response, so it matches either GET_CONFIGURATION or
         * GET_SERVICE_CONFIGURATION.
         */
        private final GatewayRequestType theRequestType;

        private ConfigurationResponderImpl(GatewayRequestType type, ServiceCallback<GatewayResponse> callback) {
            super(callback);
            theRequestType = type;
        }

        @Override
        public void respond(String schema, String configuration) {
            // A null schema or configuration throws NullPointerException to whoever calls respond,
            // and nothing reaches the callback.
            respond(new GetConfigurationResponse(theRequestType,
                Objects.requireNonNull(schema, "schema is null"),
                Objects.requireNonNull(configuration, "configuration is null")));
        }

    }

}
