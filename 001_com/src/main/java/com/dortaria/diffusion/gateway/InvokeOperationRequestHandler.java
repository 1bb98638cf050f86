/*
 * Runs a named operation through the request stream and returns its output. The operation name and
 * input are taken from the request and forwarded as they are. The output arrives later through the
 * responder, which wraps it with the request type.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.InvocationRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * The implementation of {@link GatewayRequestHandler} responsible for processing {@link InvocationRequest} requests.
 */
@Immutable
final class InvokeOperationRequestHandler implements GatewayRequestHandler<InvocationRequest> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleRequest(
            InvocationRequest request,
            Gateway.RequestStream requestStream,
            CommandService.ServiceCallback<GatewayResponse> callback) {

        // handleRequest returns before the operation finishes; no response is sent from here.
        requestStream.invokeOperation(
            request.getOperationName(),
            request.getInput(),
            new InvocationResponderImpl(request.getType(), callback));
    }

    private static final class InvocationResponderImpl extends AbstractGatewayResponder
        implements Gateway.InvocationResponder {

        private final GatewayRequestType theRequestType;

        private InvocationResponderImpl(
                GatewayRequestType requestType,
                CommandService.ServiceCallback<GatewayResponse> callback) {

            super(callback);
            theRequestType = requestType;
        }

        @Override
        public void respond(String output) {
            // The output is passed on unchanged, with no null check, unlike the list-based
            // handlers that replace null with an empty list.
            respond(new InvokeOperationResponse(theRequestType, output));
        }
    }
}
