/*
 * Registers session property listeners with the server and delivers the event batches the server
 * then sends to them. Construction installs a command service that passes each incoming event
 * request to the session conversation named by the request's context. Each register call creates a
 * conversation whose handler adapts batches to one listener. Closing that conversation sends a
 * deregistration command. The call then sends a registration request carrying the property names
 * and the conversation id. A stream listener learns of its registration through a returned future;
 * the older callback listener is told through onRegistered. For streams, update types are first
 * mapped onto the stream's own enum.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.ContextInjectable;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * The {@link SessionPropertiesRegistration} implementation.
 *
 */
@Immutable
public final class SessionPropertiesRegistrationImpl extends AbstractRegistration
        implements SessionPropertiesRegistration {
    /**
     * Constructor.
     *
     * @param internalSession the session the registrations are made for
     * @param registry the registry the event service is added to
     */
    public SessionPropertiesRegistrationImpl(
            InternalSession internalSession,
            MutableServiceRegistry registry) {
        // The session goes to the base class; both register methods read it back through
        // getInternalSession to find the registration service.
        super(internalSession);
        // Event commands under SESSION_PROPERTIES_EVENT_2 reach the listeners' conversations only
        // through the service added here, so it is in place before any register call can run.
        registry.add(CommonServices.SESSION_PROPERTIES_EVENT_2, new SessionPropertiesEventService<>());
    }

    @Override
    @SuppressWarnings("deprecation")
    public CompletableFuture<Registration> register(Set<String> properties, ClientControl.SessionPropertiesStream listener) {
        // The same future is handed to the adapter's base class and returned to the caller;
        // nothing in this method completes it.
        final WaitProtectedCompletableFuture<Registration> response = new WaitProtectedCompletableFuture<>();

        final HandlerAdapter<SessionPropertiesEventBatch> apiHandler = new AbstractHandlerAdapter<SessionPropertiesEventBatch>(
                response) {

            @Override
            public void respondToHandler(SessionPropertiesEventBatch message) {
                // One batch may hold several events; each is delivered to the stream in batch
                // order, one call per event.
                for (final SessionPropertiesEvent event : message.getEvents()) {
                    notifyEvent(listener, event);
                }
            }

            @Override
            protected void reportPostRegistrationError(Throwable reason) {
                // Failures after registration are turned into an error reason before the stream
                // sees them.
                listener.onError(ErrorReasonException.localExceptionToErrorReason(reason));
            }

            @Override
            public void closeHandler() {
                listener.onClose();
            }

            @Override
            public String toString() {
                return listener.toString();
            }
        };

        final InternalSession internalSession = getInternalSession();
        final ServiceReference<SessionPropertiesListenerRegistrationRequest, Void> register =
                internalSession.getServiceLocator().obtainService(CommonServices.SESSION_PROPERTIES_REGISTRATION_2);

        // The conversation must exist before the registration request is sent, because that
        // request carries its id; the lambda sends a deregistration request for whatever id it is
        // given.
        final ConversationId cid = createConversation(
                apiHandler,
                cid2 -> register.sendCommand(
                        SessionPropertiesListenerRegistrationRequest.createDeregistrationRequest(cid2)));

        // The reply goes to a callback that holds the conversation id, so its outcome can be tied
        // to this conversation.
        register.sendCommand(
                SessionPropertiesListenerRegistrationRequest.createRegistrationRequest(properties, cid),
                new RegistrationReferenceCallback(cid));

        return response;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void register(Set<String> properties, ClientControl.SessionPropertiesListener listener) {
        // Callback-style variant: no future is made or returned, so success reaches the listener
        // through activateHandler and failure through onError.
        final HandlerAdapter<SessionPropertiesEventBatch> apiHandler =
                new AbstractCallbackHandlerAdapter<SessionPropertiesEventBatch>() {
                    @Override
                    public void activateHandler(InternalRegistration registration) {
                        listener.onRegistered(registration);
                    }

                    @Override
                    public void respondToHandler(SessionPropertiesEventBatch message) {
                        for (final SessionPropertiesEvent event : message.getEvents()) {
                            notifyEvent(listener, event);
                        }
                    }

                    @Override
                    public void onError(Throwable reason) {
                        // Errors are converted to an error reason the same way as for streams.
                        listener.onError(ErrorReasonException.localExceptionToErrorReason(reason));
                    }

                    @Override
                    public void closeHandler() {
                        listener.onClose();
                    }

                    @Override
                    public String toString() {
                        return listener.toString();
                    }
                };

        final InternalSession internalSession = getInternalSession();
        final ServiceReference<SessionPropertiesListenerRegistrationRequest, Void> register =
                internalSession.getServiceLocator().obtainService(CommonServices.SESSION_PROPERTIES_REGISTRATION_2);

        // Same order as the stream variant: the conversation is created first so its id can go
        // into the registration request.
        final ConversationId cid = createConversation(
                apiHandler,
                cid2 -> register.sendCommand(
                        SessionPropertiesListenerRegistrationRequest.createDeregistrationRequest(cid2)));

        register.sendCommand(
                SessionPropertiesListenerRegistrationRequest.createRegistrationRequest(properties, cid),
                new RegistrationReferenceCallback(cid));
    }

    /**
     * Notify the listener of the event.
     *
     * @param listener the listener to notify
     * @param event the received event
     */
    @SuppressWarnings("deprecation")
    private static void notifyEvent(ClientControl.SessionPropertiesListener listener, SessionPropertiesEvent event) {
        // This listener gets the update type unchanged, while the stream overload maps it first; a
        // type other than OPEN, UPDATE or CLOSE is silently dropped.
        switch (event.getType()) {
        case OPEN:
            listener.onSessionOpen(
                    event.getSessionId(),
                    event.getNewProperties());
            break;
        case UPDATE:
            listener.onSessionEvent(
                    event.getSessionId(),
                    event.getUpdateType(),
                    event.getNewProperties(),
                    event.getOldProperties());
            break;
        case CLOSE:
            // A closed session is reported with its old properties and the close reason, as there
            // are no new properties.
            listener.onSessionClose(
                    event.getSessionId(),
                    event.getOldProperties(),
                    event.getCloseReason());
            break;
        default:
            break;
        }
    }

    /**
     * Notify the listener of the event.
     *
     * @param listener the stream to notify
     * @param event the received event
     */
    private static void notifyEvent(ClientControl.SessionPropertiesStream listener, SessionPropertiesEvent event) {
        switch (event.getType()) {
            case OPEN:
                listener.onSessionOpen(
                        event.getSessionId(),
                        event.getNewProperties());
                break;
            case UPDATE:
                // Unlike the listener overload, the update type is converted to the stream's enum
                // before delivery.
                listener.onSessionEvent(
                        event.getSessionId(),
                        translateType(event.getUpdateType()),
                        event.getNewProperties(),
                        event.getOldProperties());
                break;
            case CLOSE:
                listener.onSessionClose(
                        event.getSessionId(),
                        event.getOldProperties(),
                        event.getCloseReason());
                break;
            default:
                break;
        }
    }

    private static ClientControl.SessionPropertiesStream.EventType translateType(
            @SuppressWarnings("deprecation") ClientControl.SessionPropertiesListener.EventType type) {
        // DISCONNECTED, FAILED_OVER and RECONNECTED map to the stream types of the same name;
        // every other listener type falls through to UPDATED.
        switch (type) {
            case DISCONNECTED:
                return ClientControl.SessionPropertiesStream.EventType.DISCONNECTED;
            case FAILED_OVER:
                return ClientControl.SessionPropertiesStream.EventType.FAILED_OVER;
            case RECONNECTED:
                return ClientControl.SessionPropertiesStream.EventType.RECONNECTED;
            default:
                return ClientControl.SessionPropertiesStream.EventType.UPDATED;
        }
    }

    /**
     * The session properties event command service.
     *
     * @param <T> the type of the request passed to the conversation
     */
    private static final class SessionPropertiesEventService<T extends ContextInjectable>
            extends AbstractCommandService<T, Void, InternalSession> {
        /**
         * The generic request type only needs a context, which is what lets this one service
         * forward any event request to its conversation.
         */
        @Override
        public void safeOnRequest(
                InternalSession internalSession,
                T request,
                CommandService.ServiceCallback<Void> callback) throws NoSuchConversationException {
            // The request's context picks the conversation; if none matches, the declared
            // NoSuchConversationException leaves the method before the callback is answered.
            internalSession.getConversations().respond(request.getContext(), request);
            // An empty acknowledgement is sent only once the request has been handed to the
            // conversation.
            callback.respond(null);
        }
    }
}
