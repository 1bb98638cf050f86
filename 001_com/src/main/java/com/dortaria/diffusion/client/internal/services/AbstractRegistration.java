package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.ErrorReportsException;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Abstract logic for server-side registrations.
 */
@Immutable
abstract class AbstractRegistration {
    private static final Logger LOG = I18nLogger.getLogger(AbstractRegistration.class);
    private final InternalSession internalSession;

    /**
     * Constructor.
     *
     * @param internalSession the session
     */
    AbstractRegistration(InternalSession internalSession) {
        this.internalSession = internalSession;
    }

    /**
     * Get the {@link InternalSession}.
     *
     * @return the session instance
     */
    protected final InternalSession getInternalSession() {
        return internalSession;
    }

    /**
     * Registers a handler with the server.
     *
     * @param parameters registration parameters
     * @param apiAdapter the API-level adapter
     * @param <T> response type for handler response
     */
    protected final <T> void registerServerControlHandler(
            ControlRegistrationParameters parameters,
            HandlerAdapter<T> apiAdapter) {
        @SuppressWarnings("unchecked")
        final ServiceReference<ControlRegistrationRequestImpl, Void> registration =
                internalSession.getServiceLocator().obtainService(CommonServices.SERVER_CONTROL_REGISTRATION);
        @SuppressWarnings("unchecked")
        final ServiceReference<ControlRegistrationParameters, Void> deregistration =
                internalSession.getServiceLocator().obtainService(CommonServices.SERVER_CONTROL_DEREGISTRATION);

        // open a conversation for registered handler events
        final ConversationId cid = createConversation(apiAdapter, x -> deregistration.sendCommand(parameters));

        // The conversation is opened before this command so its id can travel in the request. The
        // callback only reports the outcome: success posts ACTIVE to the conversation, and failure
        // discards it, which reaches the adapter's onError while the handler is still REGISTERING.
        registration.sendCommand(new ControlRegistrationRequestImpl(parameters, cid),
                /* error handler */ new RegistrationReferenceCallback(cid));
    }

    /**
     * Registers a handler with the server.
     *
     * @param parameters registration parameters
     * @param apiAdapter the API-level adapter
     * @param <T> response type for handler response
     */
    protected final <T> void registerTopicControlHandler(
            TopicControlRegistrationParameters parameters,
            HandlerAdapter<T> apiAdapter) {
        @SuppressWarnings("unchecked")
        final ServiceReference<TopicControlRegistrationRequest, Void> registration =
                internalSession.getServiceLocator().obtainService(CommonServices.TOPIC_CONTROL_REGISTRATION);
        @SuppressWarnings("unchecked")
        final ServiceReference<TopicControlRegistrationParameters, Void> deregistration =
                internalSession.getServiceLocator().obtainService(CommonServices.TOPIC_CONTROL_DEREGISTRATION);

        // open a conversation for registered handler events
        final ConversationId cid = createConversation(apiAdapter, x -> deregistration.sendCommand(parameters));

        registration.sendCommand(new TopicControlRegistrationRequest(parameters, cid),
                /* error handler */ new RegistrationReferenceCallback(cid));
    }

    /**
     * Creates a new conversation.
     *
     * @param apiAdapter the API-level adapter
     * @param deregister function to deregister the handler
     * @param <T> response type for handler response
     * @return conversation id
     */
    protected final <T> ConversationId createConversation(
            HandlerAdapter<T> apiAdapter,
            Function<ConversationId, CompletableFuture<Void>> deregister) {
        @SuppressWarnings("unchecked")
        final ConversationHandler<T> handler = new ConversationHandler<>(apiAdapter, deregister);
        // Passing onOpen lets the handler learn its own conversation id. The InternalRegistration
        // it builds there is what activateHandler later receives.
        return getInternalSession().getConversations().newConversation(handler::onOpen, handler);
    }

    /**
     * Callback for registration, used to setup the handler side of the routing.
     */
    @ThreadSafe
    protected class RegistrationReferenceCallback implements ReferenceCallback<Void> {
        private final ConversationId cid;

        RegistrationReferenceCallback(ConversationId cid) {
            this.cid = cid;
        }

        @Override
        public final void onResponse(Void registered) {
            // If the conversation has already been discarded or completed, the confirmation is
            // dropped rather than raising an error.
            internalSession.getConversations().respondIfPresent(cid, ResponseHandlerState.ACTIVE);
        }

        @Override
        public final void onFailure(Throwable reason) {
            internalSession.getConversations().discard(cid, reason);
        }
    }

    /**
     * As above but use with registrationParameters that can return errors.
     */
    @ThreadSafe
    protected class RegistrationWithErrorsReferenceCallback implements ReferenceCallback<ErrorReportList> {
        private final ConversationId cid;
        private final String message;

        RegistrationWithErrorsReferenceCallback(ConversationId cid, String message) {
            this.cid = cid;
            this.message = message;
        }

        @Override
        public final void onResponse(ErrorReportList registered) {
            // Anything other than SUCCESS is a failure. Its reports are wrapped with this
            // callback's message and end the conversation.
            if (ErrorReportList.SUCCESS.equals(registered)) {
                internalSession.getConversations().respondIfPresent(cid, ResponseHandlerState.ACTIVE);
            }
            else {
                final ErrorReportsException ex = new ErrorReportsException(message, registered.getErrors());
                internalSession.getConversations().discard(cid, ex);
            }
        }

        @Override
        public final void onFailure(Throwable reason) {
            internalSession.getConversations().discard(cid, reason);
        }
    }

    /**
     * API-level handler adapter.
     *
     * @param <T> response type for handler response
     */
    protected interface HandlerAdapter<T> {

        /**
         * Activates the handler.
         *
         * @param registration the {@link InternalRegistration} (for deregistering the handler)
         */
        void activateHandler(InternalRegistration registration);

        /**
         * Receives a response from the server.
         *
         * @param response the response
         */
        void respondToHandler(T response);

        /**
         * Called when the handler is closed.
         */
        void closeHandler();

        /**
         * Called when the handler receives an error.
         *
         * @param reason the reason for the error
         */
        void onError(Throwable reason);

        /**
         * Called when the handler sees the session close.
         *
         * @param reason the reason for the session close
         */
        void onSessionClosed(Throwable reason);

    }

    /**
     * Adapter indicating handler state.
     */
    protected enum ResponseHandlerState {
        /** Created but awaiting registration confirmation from the server */
        REGISTERING,

        /** Active (registered and able to receive server notifications) */
        ACTIVE,

        /** Closed */
        CLOSED
    }

    /**
     * Convenient abstract handler adapter for cases where the session close is regarded as a registration error.
     */
    protected abstract static class AbstractCallbackHandlerAdapter<T> implements HandlerAdapter<T> {

        @Override
        public final void onSessionClosed(Throwable reason) {
            // For these adapters a session close is just another error, so they see no separate
            // session-closed event.
            onError(reason);
        }
    }

    /**
     * Convenient abstract handler adapter for receivers.
     *
     * @param <T> the response type
     */
    protected abstract static class AbstractHandlerAdapter<T> implements HandlerAdapter<T> {

        private final CompletableFuture<Registration> registrationFuture;

        /**
         * Constructor.
         *
         * @param registrationFuture the registration
         */
        protected AbstractHandlerAdapter(WaitProtectedCompletableFuture<Registration> registrationFuture) {
            this.registrationFuture = registrationFuture;
        }

        @Override
        public final void activateHandler(InternalRegistration registration) {
            // Only the first completion takes effect. A later call cannot replace the
            // registration.
            registrationFuture.complete(registration);
        }

        @Override
        public final void onError(Throwable reason) {
            // completeExceptionally returns false when the future is already done, either by
            // activation or by an earlier error. The error is then reported to the adapter
            // instead.
            if (!registrationFuture.completeExceptionally(ErrorReasonException.toApiException(reason))) {
                // The registration had succeeded before the error
                reportPostRegistrationError(reason);
            }
        }

        @Override
        public final void onSessionClosed(Throwable reason) {
            // onDiscard only routes here once the handler has left REGISTERING, so the
            // registration future is already complete.
            reportPostRegistrationError(reason);
        }

        /**
         * Report a post-registration error, where the registration was already completed successfully.
         *
         * @param reason error reason
         */
        protected abstract void reportPostRegistrationError(Throwable reason);
    }

    /**
     * Abstract legacy handler adapter.
     *
     * @param <T> response type for handler response
     */
    protected abstract class AbstractLegacyHandlerAdapter<T> implements HandlerAdapter<T> {
        @Override
        public final void onError(Throwable reason) {
            // Legacy handlers report errors through the session's error handler and are then
            // closed.
            getInternalSession().getErrorHandler().notifyError(new SessionErrorImpl(reason.toString(), reason));
            closeHandler();
        }

        @Override
        public final void onSessionClosed(Throwable reason) {
            closeHandler();
        }
    }

    /**
     * Conversation handler.
     *
     * @param <T> response type for handler response
     */
    private final class ConversationHandler<T> extends AbstractResponseHandler<Object> {

        private final HandlerAdapter<T> adapter;

        private final Function<ConversationId, CompletableFuture<Void>> deregister;

        /**
         * Set once in onOpen and read when ACTIVE arrives. It stays null if onOpen never ran.
         */
        private InternalRegistration registration;

        @SuppressWarnings("FieldMayBeFinal")
        private volatile ResponseHandlerState state = ResponseHandlerState.REGISTERING;

        @SuppressWarnings("unchecked")
        ConversationHandler(HandlerAdapter<T> adapter, Function<ConversationId, CompletableFuture<Void>> deregister) {
            // Object.class lets one conversation carry the state markers as well as the service
            // callback responses.
            super(Object.class);
            this.adapter = adapter;
            this.deregister = deregister;
        }

        void onOpen(final ConversationId cid) {
            this.registration = new InternalRegistration() {
                @Override
                public ConversationId getConversationId() {
                    return cid;
                }

                @Override
                public CompletableFuture<?> close() {
                    // On a successful deregistration, CLOSED is posted to this conversation so
                    // closeHandler runs through onTypedResponse. On failure, the conversation is
                    // discarded with the reason. thenApply returns a dependent stage, so
                    // completing the returned future does not complete the deregistration future.
                    return deregister.apply(cid).whenComplete((ignored, reason) -> {
                                final ConversationSet conversations = internalSession.getConversations();
                                if (reason == null) {
                                    conversations.respondIfPresent(cid, ResponseHandlerState.CLOSED);
                                }
                                else {
                                    conversations.discard(cid, reason);
                                }
                            }
                    ).thenApply(Functions.identity());
                }
            };
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean onTypedResponse(ConversationId id, Object response) {
            // The CLOSED marker ends the conversation even if closeHandler throws; the exception
            // is only logged.
            if (response == ResponseHandlerState.CLOSED) {
                try {
                    adapter.closeHandler();
                }
                catch (Exception e) {
                    LOG.error("REGISTERED_HANDLER_EXCEPTION", adapter, e);
                }

                state = ResponseHandlerState.CLOSED;
                return /* complete */ true;
            }
            else {
                try {
                    if (response == ResponseHandlerState.ACTIVE) {
                        // ACTIVE is expected exactly once, and only while still REGISTERING.
                        assert state == ResponseHandlerState.REGISTERING : state;
                        adapter.activateHandler(registration);
                        state = ResponseHandlerState.ACTIVE;
                    }
                    else {
                        adapter.respondToHandler((T) response);
                    }
                }
                catch (Exception e) {
                    // A handler exception ends the conversation, which reaches the adapter's
                    // onError through onDiscard. The server is then told to deregister, and a
                    // failure there is only logged. A server request waiting on this callback is
                    // failed so it gets an answer.
                    LOG.error("REGISTERED_HANDLER_EXCEPTION", adapter, e);
                    internalSession.getConversations().discard(id, new RegisteredHandlerException(e));

                    // preemptively issue deregistration
                    deregister.apply(id).exceptionally(ex -> {
                        LOG.debug("Failed to deregister {} with the server", adapter, ex);
                        return null;
                    });

                    // propagate exception back to the server (if we are a service)
                    if (response instanceof ServiceCallbackResponse) {
                        ((ServiceCallbackResponse<?>) response).fail(ErrorReason.CALLBACK_EXCEPTION, e.getMessage());
                    }
                }
                // Returning false keeps the conversation open for further events. After an
                // exception, the discard above has already ended it.
                return /* incomplete */ false;
            }
        }

        @Override
        public void onDiscard(ConversationId id, Throwable reason) {
            try {
                // A session close during REGISTERING counts as a registration error, so the
                // registration future fails. After activation it is reported as a session close.
                if (state == ResponseHandlerState.REGISTERING || !(reason instanceof SessionClosedException)) {
                    adapter.onError(reason);
                }
                else {
                    adapter.onSessionClosed(reason);
                }
            }
            catch (Exception e) {
                LOG.error("REGISTERED_HANDLER_EXCEPTION", adapter, e);
            }
            // The state is CLOSED after any discard, even when the adapter threw.
            state = ResponseHandlerState.CLOSED;
        }
    }

    /**
     * Base class for responses to server-initiated requests.
     * Instances of subclasses are sent to the client internal service.
     *
     * @param <T> the service callback type
     */
    protected abstract static class ServiceCallbackResponse<T> {

        private final CommandService.ServiceCallback<T> callback;

        ServiceCallbackResponse(CommandService.ServiceCallback<T> callback) {
            this.callback = callback;
        }

        /**
         * Get the callback.
         *
         * @return the callback
         */
        CommandService.ServiceCallback<T> getCallback() {
            return callback;
        }

        /**
         * Provides a failure callback to the underlying service callback, catching the
         * {@link IllegalStateException} that may be thrown, indicating a response in another thread beat us.
         *
         * @param errorReason the error reason
         * @param description the error description
         */
        void fail(ErrorReason errorReason, String description) {
            // A normal response may be sent from another thread first. The IllegalStateException
            // that follows is expected and only traced.
            try {
                callback.fail(errorReason, description);
            }
            catch (IllegalStateException e) {
                // The request has already been completed from another thread.
                LOG.trace("{} already completed", callback, e);
            }
        }
    }
}
