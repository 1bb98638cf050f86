package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceDetail;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The implementation of {@link GatewayRequestHandler} responsible for processing {@link GetServicesRequest} requests.
 */
@Immutable
final class GetServicesRequestHandler implements GatewayRequestHandler<GetServicesRequest> {

    private final GatewayRegistry theRegistry;

    GetServicesRequestHandler(GatewayRegistry registry) {
        theRegistry = registry;
    }

    @Override
    public void handleRequest(
            GetServicesRequest request,
            Gateway.RequestStream requestStream,
            CommandService.ServiceCallback<GatewayResponse> callback) {

        // Builds one detail per registered service, pairing the registry's id and description with
        // the configuration the service reports.
        List<Gateway.Service> services = theRegistry.getServices();
        List<Gateway.ServiceDetail> serviceDetails = new ArrayList<>();
        services.forEach(
            service -> {
                ServiceConfigurationResponder configurationResponder = new ServiceConfigurationResponder(callback);
                // The configuration is read just after this call returns, so it is only captured
                // if the service answers synchronously; otherwise the detail carries a null
                // configuration.
                service.getRequestStream().getConfiguration(configurationResponder);
                Gateway.ServiceDetail serviceDetail = service.getDetail();
                serviceDetails.add(
                    new GatewayServiceDetail(
                        serviceDetail.getId(),
                        serviceDetail.getDescription(),
                        configurationResponder.configuration));
            }
        );
        // Exactly one response is sent, after every service has been visited; an empty registry
        // yields an empty list.
        callback.respond(new GetServicesResponse(serviceDetails));
    }

    /**
     * Only records the configuration; the schema is ignored and nothing is sent through the
     * callback here.
     */
    private static final class ServiceConfigurationResponder extends AbstractGatewayResponder
        implements Gateway.ConfigurationResponder {

        private String configuration;

        private ServiceConfigurationResponder(CommandService.ServiceCallback<GatewayResponse> callback) {
            super(callback);
        }

        @Override
        public void respond(String schemaResponse, String configurationResponse) {
            this.configuration = configurationResponse;
        }
    }
}
