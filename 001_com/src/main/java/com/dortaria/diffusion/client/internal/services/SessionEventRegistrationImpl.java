/*
 * Registers client streams for server-side session events and routes the event batches that come
 * back to those streams. The constructor installs an inbound command service that hands each
 * received SessionPropertiesEventBatch to the conversation named by the batch's context. Each
 * register method first creates a conversation whose handler holds the caller's stream and the
 * returned future. It then sends a registration request that carries that conversation id. The
 * handler unpacks batches into stream callbacks, and the function given to createConversation
 * sends the matching deregistration. Errors raised after registration reach the stream's onError,
 * and handler closure calls onClose.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.time.Instant;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Register to receive events which occur on sessions matching a filter.
 */
@Immutable
public final class SessionEventRegistrationImpl
    extends AbstractRegistration
    implements SessionEventRegistration {

    /**
     * Constructor.
     *
     * @param internalSession the internal session
     * @param serviceRegistry the registry for handlers of inbound requests
     */
    public SessionEventRegistrationImpl(InternalSession internalSession, MutableServiceRegistry serviceRegistry) {
        super(internalSession);

        // This service is installed once per instance and is shared by both register methods.
        // Their handlers differ only in how they unpack a batch.
        serviceRegistry.add(CommonServices.SESSION_PROPERTIES_EVENT_2, new SessionPropertiesEventService());
    }

    @Override
    public CompletableFuture<Registration> registerSessionEventStream(
        final ClientControl.SessionEventStream stream,
        ClientControl.SessionEventParameters parameters) {

        // The future is passed to the handler's base class rather than completed here, so the
        // caller receives it before the server has replied.
        final WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();

        final InternalSession internalSession = getInternalSession();
        // Registration and deregistration use two separate services here. Deregistration sends
        // nothing but the conversation id.
        final ServiceReference<SessionEventListenerRegistrationRequest, ErrorReportList> register =
            internalSession.getServiceLocator().obtainService(CommonServices.SESSION_EVENT_REGISTRATION);
        final ServiceReference<ConversationId, Void> deregister =
            internalSession.getServiceLocator().obtainService(CommonServices.SESSION_EVENT_DEREGISTRATION);

        // The conversation is created before the request is sent so that its id can travel inside
        // the request. The lambda runs when the registration is closed and sends the same id to
        // the deregistration service.
        final ConversationId cid =
            createConversation(
                new AbstractSessionEventHandler(result, stream) {
                    @Override
                    public void respondToHandler(SessionPropertiesEventBatch batch) {
                        // Events are passed to the stream one by one in batch order, whole,
                        // without any check of their type.
                        for (SessionPropertiesEvent event : batch.getEvents()) {
                            stream.onSessionEvent(event);
                        }
                    }
                },
                cid1 -> deregister.sendCommand(cid1));

        // The start time is optional. Null is sent as 0, and otherwise the instant is sent as
        // epoch milliseconds, so an instant one second after the epoch becomes 1000.
        final Instant afterTime = parameters.after();

        // The callback receives the server's ErrorReportList reply along with the conversation id
        // and the invalid-filter message to use when the reply reports errors.
        register.sendCommand(
            new SessionEventListenerRegistrationRequest(
                true,
                parameters.filter(),
                parameters.properties(),
                afterTime == null ? 0L : afterTime.toEpochMilli(),
                cid),
            new RegistrationWithErrorsReferenceCallback(cid, "Session filter is invalid"));

        return result;
    }

    @Override
    public CompletableFuture<Registration> registerSessionPropertiesStream(
        final ClientControl.SessionPropertiesStream stream,
        Set<String> requiredProperties) {

        // Unlike the event stream, this stream uses a single service for both directions. The
        // conversation id is built into a registration request here and into a deregistration
        // request on close.
        final WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();
        final InternalSession internalSession = getInternalSession();
        final ServiceReference<SessionPropertiesListenerRegistrationRequest, Void> register =
            internalSession.getServiceLocator().obtainService(CommonServices.SESSION_PROPERTIES_REGISTRATION_2);

        final ConversationId cid =
            createConversation(
                new AbstractSessionEventHandler(result, stream) {
                    @Override
                    public void respondToHandler(SessionPropertiesEventBatch batch) {
                        for (SessionPropertiesEvent event: batch.getEvents()) {
                            // Each type selects a different callback. OPEN passes only the new
                            // properties, CLOSE passes the old properties plus the close reason,
                            // and UPDATE passes the update type with both property maps. Any other
                            // type is dropped without notice.
                            switch (event.getType()) {
                            case OPEN:
                                stream.onSessionOpen(event.sessionId(), event.getNewProperties());
                                break;
                            case CLOSE:
                                stream.onSessionClose(
                                    event.sessionId(),
                                    event.getOldProperties(),
                                    event.closeReason());
                                break;
                            case UPDATE:
                                stream.onSessionEvent(
                                    event.sessionId(),
                                    event.getUpdateType(),
                                    event.getNewProperties(),
                                    event.getOldProperties());
                                break;
                            default:
                                // unknown event type
                            }
                        }
                    }
                },
                cid1 -> register.sendCommand(
                    SessionPropertiesListenerRegistrationRequest.createDeregistrationRequest(cid1)));

        // The reply type is Void, so the plain RegistrationReferenceCallback is used instead of
        // the error-report variant.
        register.sendCommand(
            SessionPropertiesListenerRegistrationRequest.createRegistrationRequest(requiredProperties, cid),
            new RegistrationReferenceCallback(cid));

        return result;
    }

    /**
     * Base handler that reports errors and closure to a stream.
     */
    private abstract static class AbstractSessionEventHandler
        extends AbstractHandlerAdapter<SessionPropertiesEventBatch> {
        /**
         * The field is typed as the common Stream interface so that one handler base serves both
         * stream kinds. Only onError and onClose are called through it.
         */
        private final Stream stream;

        private AbstractSessionEventHandler(
            WaitProtectedCompletableFuture<Registration> registrationFuture,
            Stream listener) {
            super(registrationFuture);
            this.stream = listener;
        }

        @Override
        protected final void reportPostRegistrationError(Throwable reason) {
            // The local exception is converted to an error reason before it reaches the stream.
            stream.onError(ErrorReasonException.localExceptionToErrorReason(reason));
        }

        @Override
        public final void closeHandler() {
            stream.onClose();
        }

        @Override
        public final String toString() {
            return stream.toString();
        }
    }

    /**
     * {@link CommandService} to handle inbound session lifecycle
     * and property update events.
     */
    private static final class SessionPropertiesEventService
        extends AbstractCommandService<SessionPropertiesEventBatch, Void, InternalSession> {

        @Override
        public void safeOnRequest(
            InternalSession internalSession,
            SessionPropertiesEventBatch request,
            CommandService.ServiceCallback<Void> callback) throws NoSuchConversationException {

            // The batch context is the conversation id sent at registration. If respond throws
            // NoSuchConversationException, the exception leaves this method before the
            // acknowledgement below is sent.
            internalSession.getConversations().respond(request.getContext(), request);
            callback.respond(null);
        }
    }
}
