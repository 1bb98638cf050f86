/*
 * Lets a client answer requests sent to a message path. registerRequestReceiver sends a
 * registration through the MESSAGING_RECEIVER_CONTROL_REGISTRATION service, carrying the path and
 * a session filter list, and links it to a new conversation. Each forwarded request arrives at
 * RequestReceiverService, which wraps the request and its service callback in a Response and
 * passes it to that conversation. RequestReceiverAdapter converts the request data to the
 * handler's request type and calls the handler with a RequestContextImpl and a ResponderImpl. The
 * responder encodes replies with the response data type fixed at registration, or fails the
 * callback on rejection. Conversion problems fail the callback without reaching the handler.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Service implementation for request handler registration.
 */
@Immutable
public final class RequestReceiverRegistrationImpl
        extends AbstractRegistration
        implements RequestReceiverRegistration {

    /**
     * Used only at registration, to resolve the response class to a DataType.
     */
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes - a {@link DataTypes} instance with which to resolve request and response data types
     * @param internalSession - a {@link InternalSession} instance to register the request receiver in
     * @param services - a {@link MutableServiceRegistry} instance to register for the request receiver
     */
    public RequestReceiverRegistrationImpl(
            DataTypes dataTypes,
            InternalSession internalSession,
            MutableServiceRegistry services) {
        super(internalSession);
        this.dataTypes = dataTypes;
        // Added at construction, so forwarded requests can be dispatched for any receiver
        // registered later through this object.
        services.add(CommonServices.MESSAGING_RECEIVER_CLIENT, new RequestReceiverService());
    }

    @Override
    public <T, R> CompletableFuture<Registration> registerRequestReceiver(
            String path, Class<? extends T> requestType, Class<? super R> responseType,
            Messaging.RequestHandler<T, R> requestHandler, List<String> sessionFilter) {
        // Resolved once per registration, not per request, so every reply from this receiver is
        // encoded with the same data type.
        final DataType<? super R> responseDataType = dataTypes.getByClass(responseType);
        WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();
        // The path and session filter travel in the registration parameters. The same parameters
        // object is reused later for deregistration.
        registerHandler(
                new MessageReceiverControlRegistrationParameters(
                        CommonServices.MESSAGING_RECEIVER_CLIENT, ControlGroup.DEFAULT, path, sessionFilter),
                new RequestReceiverAdapter<>(result, requestType, responseDataType, requestHandler));

        return result;
    }

    /**
     * Registers through the messaging-receiver control services, not the shared topic or server
     * control helpers used by the other registrations.
     */
    private void registerHandler(
            MessageReceiverControlRegistrationParameters parameters,
            AbstractRegistration.HandlerAdapter<Response> apiAdapter) {
        final InternalSession internalSession = getInternalSession();

        // Both service references are obtained before the conversation exists, so the
        // deregistration reference can be captured by the close action below.
        ServiceReference<MessageReceiverControlRegistrationRequest, Void> registration =
                internalSession.getServiceLocator()
                    .obtainService(CommonServices.MESSAGING_RECEIVER_CONTROL_REGISTRATION);
        ServiceReference<MessageReceiverControlRegistrationParameters, Void> deregistration =
                internalSession.getServiceLocator()
                    .obtainService(CommonServices.MESSAGING_RECEIVER_CONTROL_DEREGISTRATION);

        // The conversation is created first so that its id can go into the registration request.
        // Its close action ignores its argument and sends a deregistration with the same
        // parameters used to register.
        ConversationId cid = createConversation(apiAdapter, ignored -> deregistration.sendCommand(parameters));
        // The callback is given the conversation id so the registration reply can be tied back to
        // this conversation.
        registration.sendCommand(
            new MessageReceiverControlRegistrationRequest(parameters, cid),
            new AbstractRegistration.RegistrationReferenceCallback(cid));
    }

    /**
     * Service implementation for receiving request events.
     */
    private static class RequestReceiverService
            extends AbstractCommandService<MessagingClientForwardSendRequest, MessagingResponse, InternalSession> {

        @Override
        protected void safeOnRequest(
                InternalSession session,
                MessagingClientForwardSendRequest request,
                CommandService.ServiceCallback<MessagingResponse> callback) throws NoSuchConversationException {
            ConversationSet conversations = session.getConversations();
            // Nothing here answers the callback. It travels inside the Response so that the
            // adapter, or the handler through ResponderImpl, can reply later.
            conversations.respond(request.getContext(), new Response(request, callback));
        }
    }

    /**
     * Adapter for the {@link Messaging.RequestHandler} to the {@link AbstractRegistration.HandlerAdapter}.
     *
     * @param <T> the request type.
     * @param <R> the response type.
     */
    private static final class RequestReceiverAdapter<T, R>
            extends AbstractRegistration.AbstractHandlerAdapter<Response> {
        private static final I18nLogger LOG = I18nLogger.getLogger(RequestReceiverAdapter.class);

        private final Class<? extends T> requestType;
        private final DataType<? super R> responseDataType;
        private final Messaging.RequestHandler<T, R> requestHandler;

        private RequestReceiverAdapter(
                WaitProtectedCompletableFuture<Registration> registrationFuture,
                Class<? extends T> requestType,
                DataType<? super R> responseType,
                Messaging.RequestHandler<T, R> handler) {

            super(registrationFuture);
            this.requestType = requestType;
            this.responseDataType = responseType;
            this.requestHandler = handler;
        }

        @Override
        public void respondToHandler(Response response) {
            MessagingClientForwardSendRequest req = response.getRequest();
            CommandService.ServiceCallback<MessagingResponse> callback = response.getCallback();
            // The responder is built before the type check but reaches the handler only on the
            // success path.
            final Messaging.RequestHandler.Responder<R> responder = new ResponderImpl<>(callback, responseDataType);
            DataType<?> dataType = req.getDataType();
            // If the incoming data type cannot be read as requestType, for example a type with no
            // conversion to the handler's class, the else branch logs at debug level and fails the
            // callback with INCOMPATIBLE_DATATYPE.
            if (dataType.canReadAs(requestType)) {
                T requestData;
                try {
                    // Even when the types are compatible, reading can still fail with
                    // InvalidDataException; that case is logged at error level and answered with
                    // INVALID_DATA.
                    requestData = dataType.readAs(requestType, req.getRequest());
                }
                catch (InvalidDataException ex) {
                    I18nLogger.Translation translation = I18nUtils.formatMessage(
                            "MESSAGING_REQUEST_CANNOT_CONVERT_VALUE",
                            requestType,
                            req.getPath(),
                            requestHandler);
                    LOG.error(translation, ex);
                    callback.fail(ErrorReason.INVALID_DATA, translation.getText());
                    // Returning here keeps the handler from being called with no request value.
                    return;
                }

                // On success nothing here replies; answering is left to the handler through the
                // responder, built on this request's callback.
                requestHandler.onRequest(
                        requestData,
                        new RequestContextImpl(req.getSessionId(), req.getPath(), req.getSessionProperties()),
                        responder);
            }
            else {
                I18nLogger.Translation translation = I18nUtils.formatMessage(
                        "MESSAGING_REQUEST_INCOMPATIBLE",
                        dataType,
                        req.getPath(),
                        requestHandler);
                LOG.debug(translation);
                callback.fail(ErrorReason.INCOMPATIBLE_DATATYPE, translation.getText());
            }
        }

        @Override
        public void closeHandler() {
            requestHandler.onClose();
        }

        @Override
        protected void reportPostRegistrationError(Throwable reason) {
            // Errors raised after registration are mapped to an ErrorReason before the handler's
            // onError is called.
            requestHandler.onError(ErrorReasonException.localExceptionToErrorReason(reason));
        }
    }

    /**
     * Implementation of a request responder that delegates responses to a
     * wrapped service callback.
     */
    private static final class ResponderImpl<R> implements Messaging.RequestHandler.Responder<R> {
        /**
         * The callback of the single request this responder answers.
         */
        private final CommandService.ServiceCallback<MessagingResponse> callback;
        private final DataType<? super R> responseDataType;

        private ResponderImpl(CommandService.ServiceCallback<MessagingResponse> callback,
                DataType<? super R> responseDataType) {
            this.callback = callback;
            this.responseDataType = responseDataType;
        }

        @Override
        public void respond(R response) {
            // The reply is encoded with the registration's response data type, and the
            // MessagingResponse carries that same type alongside the bytes.
            IBytes responseData = IBytes.toIBytes(responseDataType.toBytes(response));
            MessagingResponse messagingResponse = new MessagingResponse(responseDataType, responseData);
            callback.respond(messagingResponse);
        }

        @Override
        public void reject(String message) {
            // Rejection fails the request with REJECTED_REQUEST and the handler's own message.
            callback.fail(ErrorReasonException.REJECTED_REQUEST, message);
        }
    }

    /**
     * Implementation of a request context that record useful data associated with the request received.
     */
    private static final class RequestContextImpl implements Messaging.RequestHandler.RequestContext {
        private final SessionId sessionId;
        private final String path;
        private final Map<String, String> sessionProperties;

        RequestContextImpl(SessionId sessionId, String path, Map<String, String> sessionProperties) {
            this.sessionId = sessionId;
            this.path = path;
            this.sessionProperties = sessionProperties;
        }

        @Override
        public SessionId getSessionId() {
            return sessionId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public Map<String, String> getSessionProperties() {
            // Each call returns an unmodifiable view, so the handler cannot change the map; it
            // still shares the map passed to the constructor.
            return Collections.unmodifiableMap(sessionProperties);
        }
    }

    /**
     * Implementation of the request receiver response construct.
     */
    private static final class Response extends AbstractRegistration.ServiceCallbackResponse<MessagingResponse> {
        /**
         * Keeps the forwarded request next to the inherited callback, so the adapter can read both
         * from one object.
         */
        private final MessagingClientForwardSendRequest request;

        Response(
                MessagingClientForwardSendRequest request,
                CommandService.ServiceCallback<MessagingResponse> callback) {
            super(callback);
            this.request = request;
        }

        MessagingClientForwardSendRequest getRequest() {
            return request;
        }
    }
}
