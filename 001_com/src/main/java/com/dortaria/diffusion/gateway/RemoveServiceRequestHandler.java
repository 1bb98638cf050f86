/*
 * Removes a service, first on the remote side through the request stream and then from the
 * registry. A service the registry does not know gets the success response at once, without
 * contacting the stream. Otherwise the registry entry is dropped only when the stream confirms, so
 * it is not removed before the removal succeeds.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.RemoveServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.RemoveServiceResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * The implementation of {@link GatewayRequestHandler} responsible for processing {@link RemoveServiceRequest}
 * requests.
 */
@Immutable
final class RemoveServiceRequestHandler implements GatewayRequestHandler<RemoveServiceRequest> {

    private final GatewayRegistry theRegistry;

    RemoveServiceRequestHandler(GatewayRegistry registry) {
        theRegistry = registry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleRequest(
            RemoveServiceRequest request,
            Gateway.RequestStream requestStream,
            CommandService.ServiceCallback<GatewayResponse> callback) {

        Gateway.ServiceId serviceId = request.getServiceId();
        // Both branches send the same constant response. Past this check the stream is cast to the
        // service stream type, so it must be one or a ClassCastException is thrown.
        if (!theRegistry.hasService(serviceId)) {
            // An unknown service is treated as already removed
            callback.respond(RemoveServiceResponse.REMOVE_SERVICE_RESPONSE);
            return;
        }

        ((Gateway.ServiceRequestStream) requestStream).removeService(
            serviceId.getType(),
            serviceId.getName(),
            new RemoveServiceResponderImpl(serviceId, callback));
    }

    /**
     * Not static, because respond updates the enclosing handler's registry.
     */
    private final class RemoveServiceResponderImpl extends AbstractGatewayResponder
        implements Gateway.RemoveServiceResponder {

        private final Gateway.ServiceId theServiceId;

        private RemoveServiceResponderImpl(Gateway.ServiceId serviceId,
                CommandService.ServiceCallback<GatewayResponse> callback) {
            super(callback);
            theServiceId = serviceId;
        }

        @Override
        public void respond() {
            // The registry is updated before the response is sent, so a caller acting on the
            // response finds the service already gone.
            theRegistry.removeService(theServiceId);
            respond(RemoveServiceResponse.REMOVE_SERVICE_RESPONSE);
        }
    }
}
