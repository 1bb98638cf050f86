/*
 * Answers a get status request by asking the request stream for its status items and sending them
 * back once the stream replies. The responder keeps the request type so the response can be built
 * with it, and passes the callback to its base class.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The implementation of {@link GatewayRequestHandler} responsible for processing get status requests.
 */
@Immutable
final class GetStatusRequestHandler implements GatewayRequestHandler<GatewayRequest> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleRequest(
            GatewayRequest request,
            Gateway.RequestStream requestStream,
            CommandService.ServiceCallback<GatewayResponse> callback) {

        // Only starts the query; the response is sent from the responder's respond method.
        requestStream.getStatus(new StatusResponderImpl(request.getType(), callback));
    }

    private static final class StatusResponderImpl extends AbstractGatewayResponder
        implements Gateway.StatusResponder {

        private final GatewayRequestType theRequestType;

        private StatusResponderImpl(
                GatewayRequestType requestType,
                CommandService.ServiceCallback<GatewayResponse> callback) {

            super(callback);
            theRequestType = requestType;
        }

        @Override
        public void respond(List<Gateway.StatusItem> statusItems) {
            // A null status list becomes an empty list, so the response never holds null.
            respond(new GetStatusResponse(theRequestType, statusItems == null ? Collections.emptyList() : statusItems));
        }
    }
}
