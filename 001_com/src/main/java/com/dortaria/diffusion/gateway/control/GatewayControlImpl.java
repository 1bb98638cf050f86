/*
 * Client-side control of gateway clients, done by sending commands to the server through service
 * references obtained once in the constructor. Per-session calls wrap an inner request and the
 * target session id in a GatewayClientRequest and send it through one shared request service. The
 * generic GatewayResponse reply is then cast, or unwrapped, to the type the caller expects. Calls
 * on the client registry (list, detail list, register, remove) go through four other services and
 * take a type and id instead of a session. Argument checks throw straight away, before any command
 * is sent, and results arrive through CompletableFuture.
 */
package com.dortaria.diffusion.gateway.control;

import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.GetOperationsRequest;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationRequest;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceResponse;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceDetail;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceId;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceConfigurationRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceOperationsRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceStatusRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServiceTypesRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesRequest;
import com.dortaria.diffusion.command.commands.gateway.services.InvokeServiceOperationRequest;
import com.dortaria.diffusion.command.commands.gateway.services.RemoveServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.UpdateServiceResponse;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusRequest;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link GatewayControl}.
 */
@Immutable
public final class GatewayControlImpl extends AbstractFeature implements GatewayControl {

    /**
     * GatewayClientRequestService reference.
     */
    private final ServiceReference<GatewayClientRequest, GatewayResponse> theRequestService;

    /**
     * RegisterGatewayClientService reference.
     */
    private final ServiceReference<GatewayClientKey, Void> theRegisterClientService;

    /**
     * RemoveGatewayClientService reference.
     */
    private final ServiceReference<GatewayClientKey, Void> theRemoveClientService;

    /**
     * GetGatewayClientsService reference.
     */
    private final ServiceReference<Void, GatewayClientList> theGetClientsService;

    /**
     * GetGatewayClientDetailListService reference.
     */
    private final ServiceReference<GatewayClientDetailListRequest, GatewayClientDetailList> theGetClientDetailListService;

    /**
     * Constructor.
     *
     * @param proxySession an instance of {@link Session}.
     * @param session an instance of {@link InternalSession}.
     */
    public GatewayControlImpl(final Session proxySession, final InternalSession session) {
        super(proxySession, session);

        // The locator comes from the internal session, not the proxy session passed to super. All
        // five references are fetched here once, so later calls reuse them and never look a
        // service up per call.
        final ServiceLocator serviceLocator = session.getServiceLocator();

        // This single reference carries every per-session request in the class, both client-level
        // and service-level. The concrete reply type depends only on the inner request wrapped
        // inside.
        this.theRequestService =
            serviceLocator.obtainService(CommonServices.GATEWAY_CLIENT_REQUEST);
        this.theRegisterClientService =
            serviceLocator.obtainService(CommonServices.REGISTER_GATEWAY_CLIENT);
        this.theGetClientsService =
            serviceLocator.obtainService(CommonServices.GET_GATEWAY_CLIENTS);
        this.theRemoveClientService =
            serviceLocator.obtainService(CommonServices.REMOVE_GATEWAY_CLIENT);
        this.theGetClientDetailListService =
            serviceLocator.obtainService(CommonServices.GET_GATEWAY_CLIENT_DETAIL_LIST);
    }

    /**
     * The inner request is a shared constant because it carries no parameters; only the session id
     * varies from call to call.
     */
    @Override
    public CompletableFuture<ClientConfiguration> getConfiguration(final SessionId sessionId) {
        // The null check runs before the cast. A null sessionId throws NullPointerException with
        // this message, and a SessionId that is not an InternalSessionId throws
        // ClassCastException. Both are thrown synchronously, so no command is sent.
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"),
            GetConfigurationRequest.GET_CONFIGURATION_REQUEST);

        // The cast runs only when the reply arrives. If the reply is of another type, the
        // ClassCastException completes the returned future exceptionally instead of being thrown
        // to the caller.
        return theRequestService.sendCommand(request).thenApply(response -> (ClientConfiguration)response);
    }

    @Override
    public CompletableFuture<ClientStatus> getStatus(final SessionId sessionId) {
        // The request has the same shape as getConfiguration; only the constant inner request, and
        // so the expected reply type, differ.
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"), GetStatusRequest.GET_STATUS_REQUEST);

        return theRequestService.sendCommand(request).thenApply(response -> (ClientStatus)response);
    }

    @Override
    public CompletableFuture<ClientOperations> getOperations(final SessionId sessionId) {
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"),
            GetOperationsRequest.GET_OPERATIONS_REQUEST);

        return theRequestService.sendCommand(request).thenApply(response -> (ClientOperations)response);
    }

    /**
     * operationName is checked here, after sessionId, because arguments are evaluated left to
     * right. If both are null, the message names sessionId.
     */
    @Override
    public CompletableFuture<Gateway.OperationDetail> getOperationDetail(final SessionId sessionId, final String operationName) {
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"),
            new GetOperationDetailRequest(Objects.requireNonNull(operationName, "operationName is null")));

        return theRequestService.sendCommand(request).thenApply(response -> (Gateway.OperationDetail)response);
    }

    /**
     * input is not null-checked and goes into the request as given; only sessionId and
     * operationName are required.
     */
    @Override
    public CompletableFuture<OperationResponse> invokeOperation(final SessionId sessionId, final String operationName, final String input) {
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"),
            new InvokeOperationRequest(Objects.requireNonNull(operationName, "operationName is null"), input));

        return theRequestService.sendCommand(request).thenApply(response -> (OperationResponse)response);
    }

    /**
     * null is sent because this service's request type is Void. The reply's list is wrapped in an
     * unmodifiable view, so callers cannot change it through the returned list.
     */
    @Override
    public CompletableFuture<List<ClientKey>> getClients() {
        return theGetClientsService.sendCommand(null).thenApply(
            list -> Collections.unmodifiableList(list.getClients()));
    }

    /**
     * types and ids are not checked here and go unchanged into the request. As in getClients, the
     * returned list is an unmodifiable view over the reply's list.
     */
    @Override
    public CompletableFuture<List<ClientDetail>> getClientDetails(final Set<String> types, final Set<String> ids) {
        return theGetClientDetailListService
            .sendCommand(new GatewayClientDetailListRequest(types, ids))
            .thenApply(list -> Collections.unmodifiableList(
                        list.getGatewayClientDetails()));
    }

    /**
     * The result is a stage derived through thenApply and exposed only as a wildcard future, so
     * callers can wait on completion or failure but should not rely on its value.
     */
    @Override
    public CompletableFuture<?> registerClient(final String type, final String id) {
        // type and id are both checked before the key is built, type first. A null in either
        // throws synchronously and sends no command.
        return theRegisterClientService.sendCommand(
                new GatewayClientKey(Objects.requireNonNull(type, "type is null"),
                    Objects.requireNonNull(id, "id is null"))).thenApply(Functions.identity());
    }

    /**
     * This builds the same key shape as registerClient but sends it through the separate remove
     * service.
     */
    @Override
    public CompletableFuture<?> removeClient(final String type, final String id) {
        return theRemoveClientService.sendCommand(
                new GatewayClientKey(Objects.requireNonNull(type, "type is null"),
                    Objects.requireNonNull(id, "id is null"))).thenApply(Functions.identity());
    }

    /**
     * This is a parameterless per-session request like getStatus, with a constant inner request
     * and a reply cast to ClientServiceTypes.
     */
    @Override
    public CompletableFuture<ClientServiceTypes> getServiceTypes(final SessionId sessionId) {
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"),
            GetServiceTypesRequest.GET_SERVICE_TYPES_REQUEST);

        return theRequestService.sendCommand(request).thenApply(response -> (ClientServiceTypes)response);
    }

    @Override
    public CompletableFuture<ClientServices> getServices(final SessionId sessionId) {
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"),
            GetServicesRequest.GET_SERVICES_REQUEST);

        return theRequestService.sendCommand(request).thenApply(response -> (ClientServices)response);
    }

    /**
     * Service-level queries wrap the serviceId in their inner request. This one expects the same
     * ClientConfiguration reply type as the client-level getConfiguration.
     */
    @Override
    public CompletableFuture<ClientConfiguration> getServiceConfiguration(
        final SessionId sessionId, final Gateway.ServiceId serviceId) {
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"),
            new GetServiceConfigurationRequest(Objects.requireNonNull(serviceId, "serviceId is null")));

        return theRequestService.sendCommand(request).thenApply(response -> (ClientConfiguration)response);
    }

    /**
     * The reply is cast to the same ClientStatus type that getStatus uses.
     */
    @Override
    public CompletableFuture<ClientStatus> getServiceStatus(final SessionId sessionId, final Gateway.ServiceId serviceId) {
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"),
            new GetServiceStatusRequest(Objects.requireNonNull(serviceId, "serviceId is null")));

        return theRequestService.sendCommand(request).thenApply(response -> (ClientStatus)response);
    }

    /**
     * The reply is cast to the same ClientOperations type that getOperations uses.
     */
    @Override
    public CompletableFuture<ClientOperations> getServiceOperations(
        final SessionId sessionId, final Gateway.ServiceId serviceId) {
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"),
            new GetServiceOperationsRequest(Objects.requireNonNull(serviceId, "serviceId is null")));

        return theRequestService.sendCommand(request).thenApply(response -> (ClientOperations)response);
    }

    /**
     * Checks run in order sessionId, serviceId, operationName. For example, a call with all three
     * null fails on sessionId alone.
     */
    @Override
    public CompletableFuture<Gateway.OperationDetail> getServiceOperationDetail(
        final SessionId sessionId, final Gateway.ServiceId serviceId, final String operationName) {
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"),
            new GetServiceOperationDetailRequest(
                Objects.requireNonNull(serviceId, "serviceId is null"),
                Objects.requireNonNull(operationName, "operationName is null")));

        return theRequestService.sendCommand(request).thenApply(response -> (Gateway.OperationDetail)response);
    }

    @Override
    public CompletableFuture<OperationResponse> invokeServiceOperation(
        final SessionId sessionId,
        final Gateway.ServiceId serviceId,
        final String operationName,
        final String input) {
        // As in invokeOperation, input is passed through unchecked, so null is allowed. The other
        // three arguments must be non-null.
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"),
            new InvokeServiceOperationRequest(
                Objects.requireNonNull(serviceId, "serviceId is null"),
                Objects.requireNonNull(operationName, "operationName is null"),
                input));

        return theRequestService.sendCommand(request).thenApply(response -> (OperationResponse)response);
    }

    /**
     * All four strings are required. serviceType and serviceName form the service id, and that id
     * is combined with description and configuration into the detail that is sent.
     */
    @Override
    public CompletableFuture<Gateway.ServiceDetail> addService(
        final SessionId sessionId,
        final String serviceType,
        final String serviceName,
        final String description,
        final String configuration) {
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"),
            new AddServiceRequest(
                new GatewayServiceDetail(
                    new GatewayServiceId(
                        Objects.requireNonNull(serviceType, "serviceType is null"),
                        Objects.requireNonNull(serviceName, "serviceName is null")),
                        Objects.requireNonNull(description, "description is null"),
                        Objects.requireNonNull(configuration, "configuration is null"))));

        // Unlike the query methods, the reply is cast to AddServiceResponse and only its service
        // detail is returned to the caller.
        return theRequestService.sendCommand(request).thenApply(response -> ((AddServiceResponse)response).getServiceDetail());
    }

    @Override
    public CompletableFuture<Gateway.ServiceDetail> updateService(
        final SessionId sessionId,
        final Gateway.ServiceId serviceId,
        final String description,
        final String configuration) {
        // This check comes before every null check, so updateService(null, id, null, null) throws
        // IllegalArgumentException rather than NullPointerException. Either value alone may be
        // null and is then placed as null in the detail.
        if (description == null && configuration == null) {
            throw new IllegalArgumentException("At least one of description or configuration must be supplied");
        }

        // Only sessionId and serviceId are required here. The detail carries whichever of
        // description and configuration were supplied.
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"),
            new UpdateServiceRequest(
                new GatewayServiceDetail(Objects.requireNonNull(serviceId, "serviceId is null"), description, configuration)));

        // As in addService, the reply is unwrapped to its service detail, here through
        // UpdateServiceResponse.
        return theRequestService.sendCommand(request).thenApply(response -> ((UpdateServiceResponse)response).getServiceDetail());
    }

    @Override
    public CompletableFuture<?> removeService(
        final SessionId sessionId,
        final Gateway.ServiceId serviceId) {
        // Removing a service uses the shared request service with a session id, not
        // theRemoveClientService, which removes registered clients by type and id.
        final GatewayClientRequest request = new GatewayClientRequest(
            (InternalSessionId)Objects.requireNonNull(sessionId, "sessionId is null"),
            new RemoveServiceRequest(Objects.requireNonNull(serviceId, "serviceId is null")));

        // As in registerClient, only a wildcard future derived from the reply is returned, so
        // callers learn about completion or failure and not a value.
        return theRequestService.sendCommand(request).thenApply(Functions.identity());
    }
}
