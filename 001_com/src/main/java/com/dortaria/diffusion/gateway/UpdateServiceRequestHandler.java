/*
 * Updates a known service's description and configuration through the request stream, then stores
 * the service the stream returns in the registry. An unknown service is rejected with
 * REJECTED_REQUEST before the stream is touched. For a known service the stream is cast to the
 * service stream type, which it must be. The response carries the detail of the returned service,
 * not the detail from the request.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The implementation of {@link GatewayRequestHandler} responsible for processing {@link UpdateServiceRequest} requests.
 */
@Immutable
final class UpdateServiceRequestHandler implements GatewayRequestHandler<UpdateServiceRequest> {

    private final GatewayRegistry theRegistry;

    UpdateServiceRequestHandler(GatewayRegistry registry) {
        theRegistry = registry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleRequest(
            UpdateServiceRequest request,
            Gateway.RequestStream requestStream,
            CommandService.ServiceCallback<GatewayResponse> callback) {

        Gateway.ServiceDetail detail = request.getServiceDetail();
        Gateway.ServiceId serviceId = detail.getId();
        // The failure message embeds the string form of the service id between quotes.
        if (!theRegistry.hasService(serviceId)) {
            callback.fail(
                ErrorReasonException.REJECTED_REQUEST,
                "Service '" + serviceId + "' is not known");

            return;
        }

        ((Gateway.ServiceRequestStream) requestStream).updateService(
            serviceId.getType(),
            serviceId.getName(),
            detail.getDescription(),
            detail.getConfiguration(),
            new UpdateServiceResponderImpl(callback));
    }

    /**
     * Not static, because respond writes to the enclosing handler's registry.
     */
    private final class UpdateServiceResponderImpl extends AbstractGatewayResponder
        implements Gateway.UpdateServiceResponder {

        private UpdateServiceResponderImpl(CommandService.ServiceCallback<GatewayResponse> callback) {
            super(callback);
        }

        @Override
        public void respond(Gateway.Service service) {
            // A null service throws NullPointerException here, before the registry changes or any
            // response is sent.
            theRegistry.replaceService(Objects.requireNonNull(service, "service is null"));
            respond(new UpdateServiceResponse(service.getDetail()));
        }
    }
}
