/*
 * Builds a list of every registered service together with its current configuration. Each service
 * in the registry is asked for its configuration through its own request stream. Each answer is
 * paired with that service's id and description through a future. One response is sent once all
 * those futures complete. The responder keeps only the configuration; the schema it is also given
 * is dropped.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceDetail;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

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

        List<Gateway.Service> services = theRegistry.getServices();
        List<CompletableFuture<Gateway.ServiceDetail>> serviceDetails = new ArrayList<>();
        services.forEach(
            service -> {
                // A fresh responder for each service, so each answer completes only its own
                // future.
                ServiceConfigurationResponder configurationResponder = new ServiceConfigurationResponder(callback);
                // A service may answer on another thread, after this call returns, so each detail
                // is made when its configuration arrives.
                service.getRequestStream().getConfiguration(configurationResponder);
                // The id and description are taken now, while the configuration comes from the
                // later answer.
                Gateway.ServiceDetail serviceDetail = service.getDetail();
                // Futures are kept in registry order, so the response lists services in that order
                // whatever order the answers arrive in: for services A then B, a reply from B
                // first still yields [A, B].
                serviceDetails.add(
                    configurationResponder.configuration.thenApply(configuration -> new GatewayServiceDetail(
                        serviceDetail.getId(),
                        serviceDetail.getDescription(),
                        configuration)));
            }
        );
        // Exactly one response is sent, once every service has answered; an empty registry yields
        // an empty list.
        CompletableFuture.allOf(serviceDetails.toArray(new CompletableFuture[0])).thenRun(() ->
            callback.respond(new GetServicesResponse(
                serviceDetails.stream().map(CompletableFuture::join).collect(Collectors.toList()))));
    }

    private static final class ServiceConfigurationResponder extends AbstractGatewayResponder
        implements Gateway.ConfigurationResponder {

        /**
         * Completed at most once; a second respond call leaves the first configuration in place,
         * since complete has no effect on a finished future.
         */
        private final CompletableFuture<String> configuration = new CompletableFuture<>();

        private ServiceConfigurationResponder(CommandService.ServiceCallback<GatewayResponse> callback) {
            super(callback);
        }

        @Override
        public void respond(String schemaResponse, String configurationResponse) {
            // Until this runs for every service, the combined future stays incomplete and no
            // response is sent.
            configuration.complete(configurationResponse);
        }
    }
}
