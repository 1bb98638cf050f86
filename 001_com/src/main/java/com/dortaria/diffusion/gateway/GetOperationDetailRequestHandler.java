/*
 * Passes the requested operation name to the chosen stream and returns its detail through a
 * responder that wraps it in a GetOperationDetailResponse. The original request type is kept in
 * the response, so one handler serves both main and service operation-detail requests. The stream
 * may answer after handleRequest has returned.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailResponse;
import com.dortaria.diffusion.command.commands.gateway.operations.OperationDetailRequest;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.gateway.Gateway.OperationDetail;
import com.dortaria.diffusion.gateway.Gateway.OperationDetailResponder;
import com.dortaria.diffusion.gateway.Gateway.RequestStream;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Handler for requests to get the details of an operation or service
 * operation.
 *
 */
@Immutable
final class GetOperationDetailRequestHandler implements GatewayRequestHandler<OperationDetailRequest> {

    @Override
    public void handleRequest(
            OperationDetailRequest request,
            RequestStream requestStream,
            ServiceCallback<GatewayResponse> callback) {
        // The operation name comes unchanged from the request; the handler itself does not check
        // whether the operation exists.
        requestStream.getOperationDetail(
            request.getOperationName(),
            new OperationDetailResponderImpl(request.getType(), callback));
    }

    private static final class OperationDetailResponderImpl extends AbstractGatewayResponder implements
            OperationDetailResponder {

        /**
         * Echoed back so the response carries the same type as the request it answers.
         */
        private final GatewayRequestType theRequestType;

        private OperationDetailResponderImpl(GatewayRequestType type, ServiceCallback<GatewayResponse> callback) {
            super(callback);
            theRequestType = type;
        }

        @Override
        public void respond(OperationDetail operationDetail) {
            // The cast makes this call bind to the inherited respond that takes a GatewayResponse
            // rather than to this method; a null detail throws before anything reaches the
            // callback.
            respond((GatewayResponse) new GetOperationDetailResponse(theRequestType,
                Objects.requireNonNull(operationDetail, "operationDetail is null")));
        }

    }

}
