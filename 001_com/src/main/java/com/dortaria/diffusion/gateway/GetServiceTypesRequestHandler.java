/*
 * Answers a service types request straight from the registry, without touching the request stream.
 * The response is sent on the calling thread before handleRequest returns.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceTypesRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceTypesResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * The implementation of {@link GatewayRequestHandler} responsible for processing {@link GetServiceTypesRequest}
 * requests.
 */
@Immutable
final class GetServiceTypesRequestHandler implements GatewayRequestHandler<GetServiceTypesRequest> {

    private final GatewayRegistry theRegistry;

    GetServiceTypesRequestHandler(GatewayRegistry registry) {
        theRegistry = registry;
    }

    @Override
    public void handleRequest(
            GetServiceTypesRequest request,
            Gateway.RequestStream requestStream,
            CommandService.ServiceCallback<GatewayResponse> callback) {

        // The list is whatever the registry returns at this moment; nothing in the request itself
        // is read here.
        callback.respond(new GetServiceTypesResponse(theRegistry.getServiceTypes()));
    }
}
