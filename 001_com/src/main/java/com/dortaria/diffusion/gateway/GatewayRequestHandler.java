package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * Handles one type of {@link GatewayRequest} by passing it to a gateway request stream and
 * completing the callback with the response.
 *
 * @param <R> the request type
 */
interface GatewayRequestHandler<R extends GatewayRequest> {

    /**
     * Handle a request.
     *
     * @param request the request
     * @param requestStream the stream that answers it
     * @param callback the callback to complete with the response or failure
     */
    void handleRequest(
        R request,
        Gateway.RequestStream requestStream,
        CommandService.ServiceCallback<GatewayResponse> callback);
}
