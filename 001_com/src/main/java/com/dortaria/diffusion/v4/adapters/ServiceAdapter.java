/*
 * Dispatches inbound service messages by their message type. Requests are matched to a registered
 * command service and handed to the inbound service context, together with serialisers picked for
 * the client type and protocol version and with a callback. Responses and errors are routed to the
 * session's conversation with the same conversation id. Each callback can complete only once, by
 * responding or failing, and its reply takes the form that the session's protocol version calls
 * for.
 */
package com.dortaria.diffusion.v4.adapters;

import static com.dortaria.diffusion.command.receiver.NullServiceCallback.nullServiceCallback;
import static com.dortaria.diffusion.logs.i18n.I18nUtils.formatMessage;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nLogger.Translation;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the {@link com.dortaria.diffusion.v4.adapters.ServiceMessageHandler}
 * interface.
 *
 * @param <E> the endpoint type
 */
public final class ServiceAdapter<E> implements ServiceMessageHandler<E> {

    private static final I18nLogger LOG = I18nLogger.getLogger(ServiceAdapter.class);

    private final SerialisationContext serialisationContext;
    private final InboundServiceContext<E> serviceContext;
    /**
     * Maps a service id to its command service; a null lookup means the id has no service, and the
     * caller gets an unsupported-service error.
     */
    private final ServiceRegistry<? super E> serviceRegistry;
    /**
     * Supplies per-service definitions, which choose request and response serialisers by client
     * type and protocol version byte.
     */
    private final ServiceDefinitionRegistry serviceDefinitionRegistry;

    /**
     * Constructor.
     *
     * @param serviceRegistry the {@link ServiceRegistry}
     * @param serviceDefinitionRegistry the {@link ServiceDefinitionRegistry}
     * @param serialisers the {@link SerialisationContext}
     * @param serviceContext the {@link InboundServiceContext}
     */
    public ServiceAdapter(
            ServiceRegistry<? super E> serviceRegistry,
            ServiceDefinitionRegistry serviceDefinitionRegistry,
            SerialisationContext serialisers,
            InboundServiceContext<E> serviceContext) {

        this.serviceRegistry = serviceRegistry;
        this.serviceDefinitionRegistry = serviceDefinitionRegistry;
        this.serialisationContext = serialisers;
        this.serviceContext = serviceContext;
    }

    /**
     * Builds the error message in the form the peer's protocol version expects and sends it
     * through the given sender.
     */
    private void sendError(
            E session,
            Sender sender,
            int serviceId,
            long cid,
            ErrorReason errorReason,
            String message) {

        LOG.debug("Sending error {}: {} to {} for service {}", errorReason, message, session, serviceId);

        ServiceMessage errorResponse;
        ProtocolVersion protocolVersion = serviceContext.getProtocolVersion(session);

        // Protocol 18 and later use the form without a service id; 12 up to 17 use the protocol 9
        // form with the reason unchanged.
        if (protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_18_VERSION)) {
            errorResponse = ServiceMessage.createError(
                    cid,
                    errorReason,
                    message);
        }
        else if (protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION)) {
            errorResponse = ServiceMessage.createProtocol9Error(
                    serviceId,
                    cid,
                    errorReason,
                    message);
        }
        else {
            // Protocols older than 12 get the protocol 9 form with the reason narrowed by
            // toLegacyErrorReason.
            errorResponse = ServiceMessage.createProtocol9Error(
                    serviceId,
                    cid,
                    toLegacyErrorReason(errorReason),
                    message);
        }

        sender.send(errorResponse);
    }

    /**
     * Only ACCESS_DENIED and TOPIC_TREE_REGISTRATION_CONFLICT pass through unchanged; any other
     * reason, for example one built from a custom code, becomes COMMUNICATION_FAILURE.
     */
    private static ErrorReason toLegacyErrorReason(ErrorReason errorReason) {
        if (errorReason == ErrorReason.ACCESS_DENIED ||
            errorReason == ErrorReason.TOPIC_TREE_REGISTRATION_CONFLICT) {

            return errorReason;
        }
        return ErrorReason.COMMUNICATION_FAILURE;
    }

    @Override
    public void handleServiceMessage(
            E session,
            Sender sender,
            ServiceMessage serviceMessage) throws ParseMessageException {

        // The parse calls below read from this one stream in order, so whatever they leave unread
        // is the payload passed on to the handlers.
        IBytesInputStream bis = serviceMessage.getBody().asInputStream();

        final long cid;
        final int serviceId;

        byte messageType = serviceMessage.getMessageType();
        // Types 0, 1 and 2 carry a service id before the conversation id, while 6 and 7 carry only
        // the conversation id; any other type throws AssertionError rather than
        // ParseMessageException.
        switch (messageType) {
            case 0: // original message type
                serviceId = ServiceMessage.parseServiceId(bis);
                cid = ServiceMessage.parseConversationId(bis);
                handleRequest(
                        session,
                        sender,
                        serviceContext.getClientType(session),
                        serviceId,
                        cid,
                        bis);
                break;

            case 1: // response to original message type
                // The service id is not used for responses, but it must still be read so that the
                // stream is positioned at the conversation id.
                serviceId = ServiceMessage.parseServiceId(bis);
                cid = ServiceMessage.parseConversationId(bis);
                handleResponse(session, cid, bis);
                break;

            case 2: // error response to original message type
                serviceId = ServiceMessage.parseServiceId(bis);
                cid = ServiceMessage.parseConversationId(bis);
                handleError(session, cid, bis);
                break;

            case 6: // response without service id
                cid = ServiceMessage.parseConversationId(bis);
                handleResponse(session, cid, bis);
                break;

            case 7: // error response without service id
                cid = ServiceMessage.parseConversationId(bis);
                handleError(session, cid, bis);
                break;

            default:
                throw new AssertionError("Invalid service message: " + messageType);
        }
    }

    /**
     * Resolves the service before decoding anything; an unknown id produces an error reply instead
     * of an exception.
     */
    void handleRequest(
            E session,
            Sender sender,
            ClientType clientType,
            int serviceId,
            long cid,
            IBytesInputStream bis) {

        CommandService<?, ?, ? super E> service = serviceRegistry.get(serviceId);
        if (service == null) {
            sendErrorServiceUnsupported(session, sender, serviceId, cid);
            return;
        }
        // Delegates to the generic overload so that C and R bind to the service's request and
        // response types.
        handleRequest(session, sender, clientType, serviceId, cid, bis, service);
    }

    private <C, R> void handleRequest(
            E session,
            Sender sender,
            ClientType clientType,
            int serviceId,
            long cid,
            IBytesInputStream bis,
            CommandService<C, R, ? super E> service) {

        ProtocolVersion protocolVersion = serviceContext.getProtocolVersion(session);

        ServiceDefinition<C, R> serviceDefinition = serviceDefinitionRegistry.getService(serviceId);

        Serialiser<C> requestSerialiser = serviceDefinition.requestSerialiserFor(
                serialisationContext,
                clientType,
                protocolVersion.asByte());

        // A null request serialiser means this service does not support the client type and
        // protocol version, so the request is answered as unsupported.
        if (requestSerialiser == null) {
            sendErrorServiceUnsupported(session, sender, serviceId, cid);
            return;
        }

        Serialiser<R> responseSerialiser = serviceDefinition.responseSerialiserFor(
                serialisationContext,
                clientType,
                protocolVersion.asByte());

        ServiceCallback<R> callback;
        // A one-way request, which is protocol 12 or later with the one-way conversation id, gets
        // the null callback. On older protocols even that id gets a real callback that sends a
        // reply.
        if (protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION)
            && cid == ConversationId.ONEWAY_CID.getId()) {

            callback = nullServiceCallback();
        }
        else {
            callback =
                new ServiceCallbackImpl<>(
                    session,
                    sender,
                    serviceId,
                    cid,
                    responseSerialiser);
        }

        // An IOException while decoding the request is passed to the callback as
        // COMMUNICATION_FAILURE, carrying the exception's message.
        try {
            serviceContext.onRequest(
                serviceId,
                requestSerialiser,
                responseSerialiser,
                service,
                session,
                bis,
                callback);
        }
        catch (IOException e) {
            LOG.debug("Failed to deserialise service request from {}", session, e);
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, e.getMessage());
        }
    }

    /**
     * The remaining stream, which holds the response body, is handed to the conversation found by
     * the conversation id.
     */
    void handleResponse(E session, long cid, InputStream bis) {
        serviceContext.getConversations(session)
            .respondIfPresent(new ConversationId(cid), bis);
    }

    void handleError(E session, long cid, InputStream bis) {
        ConversationId conversationId = new ConversationId(cid);

        // An error body holds a description string followed by an int32 reason code; if reading
        // fails, COMMUNICATION_FAILURE is used so that the conversation is still discarded.
        ErrorReason errorReason;
        try {
            String description = EncodedDataCodec.readString(bis);
            int reasonCode = EncodedDataCodec.readInt32(bis);
            errorReason = new ErrorReason(reasonCode, description);
        }
        catch (IOException e) {
            errorReason = ErrorReason.COMMUNICATION_FAILURE;
        }

        serviceContext.getConversations(session)
            .discard(conversationId, new ErrorReasonException(errorReason));
    }

    /**
     * An unsupported service is logged at warn level and reported to the peer as
     * COMMUNICATION_FAILURE with the translated text.
     */
    private void sendErrorServiceUnsupported(E session, Sender sender, int serviceId, long cid) {
        Translation message =
                formatMessage("COMMAND_ERROR_SERVICE_UNSUPPORTED", serviceId, session);
        LOG.warn(message);
        sendError(
                session,
                sender,
                serviceId,
                cid,
                ErrorReason.COMMUNICATION_FAILURE,
                message.getText());
    }

    /**
     * Callback for a response to a service request.
     *
     * @param <R> the response type
     */
    @Immutable
    private final class ServiceCallbackImpl<R> extends AtomicBoolean implements ServiceCallback<R> {

        /**
         * The callback's own AtomicBoolean value is its done flag, false until the first respond
         * or fail; these fields hold the request's routing details so that the reply reaches the
         * right conversation.
         */
        private final E session;
        private final Sender sender;
        private final int serviceId;
        private final long cid;
        private final Serialiser<R> responseSerialiser;

        ServiceCallbackImpl(
                E session,
                Sender sender,
                int serviceId,
                long cid,
                Serialiser<R> responseSerialiser) {

            this.session = session;
            this.sender = sender;
            this.serviceId = serviceId;
            this.cid = cid;
            this.responseSerialiser = responseSerialiser;
        }

        @Override
        public void respond(R response) {
            ServiceMessage responseMessage;
            ProtocolVersion protocolVersion = serviceContext.getProtocolVersion(session);

            // The message is built before markDone, so a serialisation failure can still go
            // through fail, which then marks the callback done itself.
            try {
                // From protocol 18 the response form carries no service id, and the protocol 9
                // form is used otherwise.
                if (protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_18_VERSION)) {
                    responseMessage = ServiceMessage.createResponse(
                            cid,
                            responseSerialiser,
                            response);
                }
                else {
                    responseMessage = ServiceMessage.createProtocol9Response(
                            serviceId,
                            cid,
                            responseSerialiser,
                            response);
                }
            }
            catch (Exception e) {
                // The exception is mapped to an error reason, and its message becomes the error
                // text.
                fail(ErrorReasonException.localExceptionToErrorReason(e),
                    e.getMessage());
                return;
            }

            // Marking done before onResponse and send means a second completion throws before
            // anything is counted or sent twice.
            markDone("respond", response);

            serviceContext.onResponse(serviceId);

            sender.send(responseMessage);
        }

        @Override
        public void fail(ErrorReason errorReason, String message) {
            // Marks done first, so respond or fail after this throws IllegalStateException and no
            // second error goes out.
            markDone("fail", errorReason);

            // A null or empty message is replaced by the reason's description; for example
            // fail(reason, "") sends reason.getDescription().
            String messageOrDefault =
                message == null || message.isEmpty() ? errorReason.getDescription() : message;

            serviceContext.onError(serviceId);

            sendError(
                session,
                sender,
                serviceId,
                cid,
                errorReason,
                messageOrDefault);
        }

        private void markDone(String action, Object parameter) {
            // compareAndSet(false, true) succeeds only for the first completion. For example,
            // respond followed by fail makes the fail call throw, naming the action, the parameter
            // and this callback's toString.
            if (!compareAndSet(false, true)) {
                // Already set so can't set again
                throw new IllegalStateException(
                    "Can't " + action + " with '" + parameter + "' as callback is complete - " + this);
            }
        }

        @Override
        public String toString() {
            // Used in the IllegalStateException text to identify the service, conversation id and
            // session.
            return "Callback for request to service=" + serviceId +
                    ", cid=" + cid +
                    " from " + session;
        }
    }
}
