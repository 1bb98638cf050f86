/*
 * Handles incoming gateway requests for a session: it picks the request stream that must answer
 * each one and passes the request to a handler looked up by request type. Each main-gateway type
 * shares its handler with the matching service type, because the handler acts on whatever stream
 * it is given, while the handlers that manage services are bound to the registry. Every outcome,
 * whether success or rejection, is reported through the ServiceCallback, and handlers may reply on
 * it after onRequest has returned.
 */
package com.dortaria.diffusion.gateway;

import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.ADD_SERVICE;
import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.GET_CONFIGURATION;
import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.GET_OPERATIONS;
import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.GET_OPERATION_DETAIL;
import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.GET_SERVICES;
import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.GET_SERVICE_CONFIGURATION;
import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.GET_SERVICE_OPERATIONS;
import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.GET_SERVICE_OPERATION_DETAIL;
import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.GET_SERVICE_STATUS;
import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.GET_SERVICE_TYPES;
import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.GET_STATUS;
import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.INVOKE_OPERATION;
import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.INVOKE_SERVICE_OPERATION;
import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.REMOVE_SERVICE;
import static com.dortaria.diffusion.command.commands.gateway.GatewayRequestType.UPDATE_SERVICE;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.ServiceGatewayRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.gateway.Gateway.RequestStream;
import com.dortaria.diffusion.gateway.Gateway.ServiceId;
import com.dortaria.diffusion.gateway.Gateway.ServiceRequestStream;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * This is the command handler that handles all incoming gateway payloads
 * from gateway clients.
 * <p>
 * Each request is dispatched to an appropriate {@link GatewayRequestHandler}.
 *
 */
@Immutable
public final class GatewayRequestService implements CommandService<GatewayRequest, GatewayResponse, InternalSession> {
    private static final I18nLogger LOG = I18nLogger.getLogger(GatewayRequestService.class);

    /**
     * Filled only in the constructor and only read after that; for example GET_STATUS and
     * GET_SERVICE_STATUS both resolve to one GetStatusRequestHandler.
     */
    private final Map<GatewayRequestType, GatewayRequestHandler> theRequestHandlers = new HashMap<>();
    private final GatewayRegistry theRegistry;

    /**
     * Constructor.
     * @param registry
     */
    public GatewayRequestService(GatewayRegistry registry) {
        theRegistry = registry;
        // These five handlers hold no registry and are registered under both a main and a service
        // type below.
        final GetConfigurationRequestHandler getConfigurationRequestHandler = new GetConfigurationRequestHandler();
        final GetStatusRequestHandler getStatusRequestHandler = new GetStatusRequestHandler();
        final GetOperationsRequestHandler getOperationsRequestHandler = new GetOperationsRequestHandler();
        final GetOperationDetailRequestHandler getOperationDetailRequestHandler = new GetOperationDetailRequestHandler();
        final InvokeOperationRequestHandler invokeOperationRequestHandler = new InvokeOperationRequestHandler();
        // Main gateway requests
        theRequestHandlers.put(GET_CONFIGURATION, getConfigurationRequestHandler);
        theRequestHandlers.put(GET_STATUS, getStatusRequestHandler);
        theRequestHandlers.put(GET_OPERATIONS, getOperationsRequestHandler);
        theRequestHandlers.put(GET_OPERATION_DETAIL, getOperationDetailRequestHandler);
        theRequestHandlers.put(INVOKE_OPERATION, invokeOperationRequestHandler);
        // Service requests
        theRequestHandlers.put(ADD_SERVICE, new AddServiceRequestHandler(registry));
        theRequestHandlers.put(UPDATE_SERVICE, new UpdateServiceRequestHandler(registry));
        theRequestHandlers.put(REMOVE_SERVICE, new RemoveServiceRequestHandler(registry));
        theRequestHandlers.put(GET_SERVICE_TYPES, new GetServiceTypesRequestHandler(registry));
        theRequestHandlers.put(GET_SERVICES, new GetServicesRequestHandler(registry));
        theRequestHandlers.put(GET_SERVICE_CONFIGURATION, getConfigurationRequestHandler);
        theRequestHandlers.put(GET_SERVICE_STATUS, getStatusRequestHandler);
        theRequestHandlers.put(GET_SERVICE_OPERATIONS, getOperationsRequestHandler);
        theRequestHandlers.put(GET_SERVICE_OPERATION_DETAIL, getOperationDetailRequestHandler);
        theRequestHandlers.put(INVOKE_SERVICE_OPERATION, invokeOperationRequestHandler);
    }

    @Override
    public void onRequest(
            InternalSession session,
            GatewayRequest body,
            ServiceCallback<GatewayResponse> callback) {
        // Read once, and the routing below uses this snapshot, so a deregister during the request
        // does not change which stream is chosen.
        final RequestStream mainRequestStream = theRegistry.getRequestStream();
        if (mainRequestStream == null) {
            LOG.debug("There is no request stream");
            callback.fail(ErrorReason.NO_SUCH_SESSION, "Session " + session.getSessionId()
                + " has no gateway request stream");
            return;
        }
        final GatewayRequestType requestType = body.getType();
        final RequestStream requestStream;
        // A type that does not need services goes to the main stream. A type that needs services
        // is rejected unless the main stream is a ServiceRequestStream; if it is, a
        // service-specific request goes to that service's own stream, and any other request goes
        // to the main stream.
        if (requestType.needsServiceSupport()) {
            if (mainRequestStream instanceof ServiceRequestStream) {
                if (requestType.isServiceSpecific()) {
                    // The cast depends on every service-specific request type arriving as a
                    // ServiceGatewayRequest.
                    final ServiceId id = ((ServiceGatewayRequest) body).getServiceId();
                    requestStream = theRegistry.getServiceRequestStream(id);
                    // An unknown service id is reported to the caller as a rejected request rather
                    // than thrown.
                    if (requestStream == null) {
                        callback.fail(ErrorReasonException.REJECTED_REQUEST, "Session " + session.getSessionId()
                            + " does not have service '" + id + '\'');
                        return;
                    }
                } else {
                    requestStream = mainRequestStream;
                }
            } else {
                callback.fail(ErrorReasonException.REJECTED_REQUEST, "Session " + session.getSessionId()
                    + " does not support services");
                return;
            }
        } else {
            requestStream = mainRequestStream;
        }

        // A runtime exception thrown while the handler or stream runs on this thread is logged
        // against the main stream and reported as REJECTED_REQUEST with its toString; a failure in
        // a later asynchronous reply is not caught here.
        try {
            theRequestHandlers.get(requestType).handleRequest(body, requestStream, callback);
        } catch (RuntimeException ex) {
            LOG.error("Exception from " + mainRequestStream, ex);
            callback.fail(ErrorReasonException.REJECTED_REQUEST, ex.toString());
        }
    }

}
