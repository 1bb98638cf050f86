/*
 * Routes queue-threshold events to a client's handler. The constructor adds
 * QueueEventHandlerService under CommonServices.QUEUE_EVENT_HANDLER. Each incoming
 * QueueEventRequest is passed whole to the conversation named by its context and then acknowledged
 * with a null response. The two registerQueueEventHandler overloads register server control for
 * that service in the default group. One returns a future and reports post-registration errors to
 * a QueueEventStream; the other notifies a legacy QueueEventHandler through onActive. Both
 * adapters turn the request's queue event into a lower- or upper-threshold callback carrying the
 * session id and message queue policy.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link QueueEventHandlerRegistration}
 *
 */
@ThreadSafe
public final class QueueEventHandlerRegistrationImpl
        extends AbstractRegistration
        implements QueueEventHandlerRegistration {

    /**
     * Constructor.
     *
     * @param internalSession
     *            the internal session
     * @param serviceRegistry
     *            the registry to register services in
     * 
     */
    public QueueEventHandlerRegistrationImpl(
            final InternalSession internalSession,
            final MutableServiceRegistry serviceRegistry) {
        super(internalSession);
        // Added at construction, so incoming queue events can be dispatched for any registration
        // made later through this object.
        serviceRegistry.add(CommonServices.QUEUE_EVENT_HANDLER, new QueueEventHandlerService());
    }

    /**
     * Service handler.
     */
    private static final class QueueEventHandlerService
            extends AbstractCommandService<QueueEventRequest, Void, InternalSession> {

        @Override
        public void safeOnRequest(
                final InternalSession session,
                final QueueEventRequest request,
                CommandService.ServiceCallback<Void> callback)
                throws NoSuchConversationException {

            final ConversationSet conversations = session.getConversations();
            // The request itself is the notification; no separate event object is built, so the
            // adapters read the event type, session id and policy directly from it.
            conversations.respond(request.getContext(), request);
            // The null acknowledgement runs only after dispatch returns normally. If
            // conversations.respond throws NoSuchConversationException, this line is not reached.
            callback.respond(null);
        }
    }

    @Override
    public CompletableFuture<Registration> registerQueueEventHandler(final ClientControl.QueueEventStream handler) {
        // Passed to the adapter's base class and returned to the caller; this method does not
        // complete it itself.
        WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();
        // Unlike topic handler registration, these parameters carry no selector, only the service
        // and control group, so the registration is not scoped to any topic path.
        registerServerControlHandler(
                new ControlRegistrationParameters(
                        CommonServices.QUEUE_EVENT_HANDLER, ControlGroup.DEFAULT),
                new AbstractRegistration.AbstractHandlerAdapter<QueueEventRequest>(result) {
                    @Override
                    public void respondToHandler(QueueEventRequest response) {
                        // LOWER_THRESHOLD_CROSSED calls onLowerThresholdCrossed.
                        // UPPER_THRESHOLD_CROSSED and any other value fall through to
                        // onUpperThresholdCrossed.
                        switch (response.getQueueEvent()) {
                            case LOWER_THRESHOLD_CROSSED:
                                handler.onLowerThresholdCrossed(
                                    response.getSessionId(),
                                    response.getMessageQueuePolicy());
                                break;
                            case UPPER_THRESHOLD_CROSSED:
                            default:
                                handler.onUpperThresholdCrossed(
                                    response.getSessionId(),
                                    response.getMessageQueuePolicy());
                                break;
                        }
                    }

                    @Override
                    protected void reportPostRegistrationError(Throwable reason) {
                        // Errors raised after registration are mapped to an ErrorReason before
                        // they reach the stream.
                        handler.onError(
                            ErrorReasonException.localExceptionToErrorReason(reason));
                    }

                    @Override
                    public void closeHandler() {
                        handler.onClose();
                    }

                    @Override
                    public String toString() {
                        return handler.toString();
                    }
                });
        return result;
    }

    @Override
    public void registerQueueEventHandler(final ClientControl.QueueEventHandler newHandler) {
        // The legacy overload returns nothing; the handler learns it is active through onActive.
        registerServerControlHandler(
            new ControlRegistrationParameters(CommonServices.QUEUE_EVENT_HANDLER, ControlGroup.DEFAULT),
            new AbstractRegistration.AbstractLegacyHandlerAdapter<QueueEventRequest>() {

                @Override
                public void activateHandler(InternalRegistration registration) {
                    // Passes the internal registration so the legacy handler has an object to act
                    // on once registration succeeds.
                    newHandler.onActive(registration);
                }

                @Override
                public void respondToHandler(QueueEventRequest response) {
                    // Same mapping as the stream adapter: only LOWER_THRESHOLD_CROSSED goes to the
                    // lower callback, and every other event goes to onUpperThresholdCrossed.
                    switch (response.getQueueEvent()) {
                        case LOWER_THRESHOLD_CROSSED:
                            newHandler.onLowerThresholdCrossed(
                                response.getSessionId(),
                                response.getMessageQueuePolicy());
                            break;
                        case UPPER_THRESHOLD_CROSSED:
                        default:
                            newHandler.onUpperThresholdCrossed(
                                response.getSessionId(),
                                response.getMessageQueuePolicy());
                            break;
                    }
                }

                @Override
                public void closeHandler() {
                    newHandler.onClose();
                }

                @Override
                public String toString() {
                    // Delegates to the handler so diagnostics name the user's handler rather than
                    // this anonymous adapter.
                    return newHandler.toString();
                }
            });
    }
}
