/*
 * Answers a get operations request by asking the request stream for its operations and turning the
 * stream's later answer into a response. handleRequest only starts the query. The reply is sent
 * when the stream calls respond on the responder it was given; that responder holds the request
 * type, and its base class is given the callback.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The implementation of {@link GatewayRequestHandler} responsible for processing get operations requests.
 */
@Immutable
final class GetOperationsRequestHandler implements GatewayRequestHandler<GatewayRequest> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleRequest(
            GatewayRequest request,
            Gateway.RequestStream requestStream,
            CommandService.ServiceCallback<GatewayResponse> callback) {

        // Nothing is sent here; the response goes out only when the stream calls back.
        requestStream.getOperations(new OperationsResponderImpl(request.getType(), callback));
    }

    private static final class OperationsResponderImpl extends AbstractGatewayResponder
        implements Gateway.OperationsResponder {

        private final GatewayRequestType theRequestType;

        private OperationsResponderImpl(
                GatewayRequestType requestType,
                CommandService.ServiceCallback<GatewayResponse> callback) {

            super(callback);
            theRequestType = requestType;
        }

        @Override
        public void respond(List<Gateway.Operation> operations) {
            // A null operations list is sent as an empty list, so the response never carries null.
            respond(new GetOperationsResponse(
                theRequestType,
                operations == null ? Collections.emptyList() : operations));
        }
    }
}
