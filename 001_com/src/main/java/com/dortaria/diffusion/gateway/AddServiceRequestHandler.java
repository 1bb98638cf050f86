/*
 * Handles an add-service command by checking the registry, then passing creation to the gateway's
 * request stream with a responder that completes the command. The request is rejected when its
 * service type is not registered or the service id already exists. Otherwise the stream either
 * calls the responder's respond, which records the service in the shared registry and answers with
 * its detail, or calls fail.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Gateway request handler for {@link AddServiceRequest} commands.
 *
 */
@Immutable
final class AddServiceRequestHandler implements GatewayRequestHandler<AddServiceRequest> {

  private final GatewayRegistry theRegistry;

  /**
   * Constructor.
   *
   * @param registry - the {@link GatewayRegistry}
   */
  /* package private */ AddServiceRequestHandler(GatewayRegistry registry) {
    theRegistry = registry;
  }

  @Override
  public void handleRequest(AddServiceRequest request, Gateway.RequestStream requestStream,
      CommandService.ServiceCallback<GatewayResponse> callback) {
    Gateway.ServiceDetail serviceDetail = request.getServiceDetail();
    Gateway.ServiceId serviceId = serviceDetail.getId();
    String serviceType = serviceId.getType();

    // Checking the type first means an unsupported type is reported even when the id would also
    // clash.
    if (theRegistry.hasServiceType(serviceType) == false) {
      callback.fail(
          ErrorReasonException.REJECTED_REQUEST,
          "Service type '" + serviceType + "' is not supported");
      return;
    }

    if (theRegistry.hasService(serviceId)) {
      callback.fail(
          ErrorReasonException.REJECTED_REQUEST,
          "Service '" + serviceId + "' already exists");
      return;
    }

    // The stream must be a ServiceRequestStream here, or the cast throws ClassCastException; the
    // stream's responder call then completes the callback.
    Gateway.ServiceRequestStream serviceRequestStream = (Gateway.ServiceRequestStream) requestStream;
    serviceRequestStream.addService(
        serviceType,
        serviceId.getName(),
        serviceDetail.getDescription(),
        serviceDetail.getConfiguration(),
        new AddServiceResponderImpl(callback));
  }

  private final class AddServiceResponderImpl extends AbstractGatewayResponder
      implements Gateway.AddServiceResponder {

    private AddServiceResponderImpl(CommandService.ServiceCallback<GatewayResponse> callback) {
      super(callback);
    }

    @Override
    public void respond(Gateway.Service service) {
      // The null check throws before the registry changes, and the service is registered before
      // the response is sent, so the registry already holds it when the caller is answered.
      theRegistry.addService(Objects.requireNonNull(service, "service is null"));
      respond(new AddServiceResponse(service.getDetail()));
    }

  }

}
