/*
 * Lets a client register a listener for topic notifications and then choose, with selectors, which
 * topics it hears about. The constructor registers two inbound services, one for topic
 * notification events and one for descendant events. Each service acknowledges the event and then
 * forwards it to the conversation named by the event's cid, if one exists. registerListener
 * creates a conversation with a handler that turns events into listener callbacks and, once
 * activated, completes the returned future with a NotificationRegistrationImpl. Selections,
 * deselections and closing then go through that registration object, each tagged with the same
 * conversation id.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.topics.InternalNotificationEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicNotificationListenerRegistration}.
 */
public class TopicNotificationListenerRegistrationImpl
    extends AbstractRegistration implements TopicNotificationListenerRegistration {

    /**
     * The parser is passed on to every NotificationRegistrationImpl so that selectors given as
     * strings can be parsed there.
     */
    private final TopicSelectorParser parser;

    /**
     * Constructor.
     *
     * @param internalSession the internal session
     * @param serviceRegistry the registry for handlers of inbound requests
     * @param parser parser for selection expressions
     */
    public TopicNotificationListenerRegistrationImpl(
        InternalSession internalSession,
        MutableServiceRegistry serviceRegistry,
        TopicSelectorParser parser) {

        super(internalSession);
        this.parser = parser;

        serviceRegistry.add(
            CommonServices.TOPIC_NOTIFICATION_EVENTS,
            (session, event, callback) -> {
                // The acknowledgement is sent before routing, so it does not depend on whether a
                // conversation for event.getCid() is found.
                callback.respond(null);

                internalSession.getConversations().respondIfPresent(event.getCid(), event);
            });

        serviceRegistry.add(
            CommonServices.TOPIC_DESCENDANT_EVENTS,
            (session, event, callback) -> {
                callback.respond(null);

                // Descendant events are routed the same way. Both kinds reach one handler, which
                // tells them apart with isDescendantEvent.
                internalSession.getConversations().respondIfPresent(event.getCid(), event);
            });
    }

    @Override
    public CompletableFuture<TopicNotifications.NotificationRegistration> registerListener(
        final TopicNotifications.TopicNotificationListener listener) {

        final InternalSession internalSession = getInternalSession();
        final CompletableFuture<TopicNotifications.NotificationRegistration> future =
            new WaitProtectedCompletableFuture<>();

        final HandlerAdapter<InternalNotificationEvent> apiHandler =
            new HandlerAdapter<InternalNotificationEvent>() {

                @Override
                public void activateHandler(InternalRegistration registration) {
                    // Activation is the only place the future completes normally. The registration
                    // passed in supplies the conversation id and the close behaviour for the
                    // object handed to the caller.
                    future.complete(
                        new NotificationRegistrationImpl(
                            internalSession,
                            registration,
                            parser));
                }

                @Override
                public void respondToHandler(InternalNotificationEvent event) {
                    // Descendant notifications carry only a path and an event type. Direct
                    // notifications also carry the topic specification.
                    if (event.isDescendantEvent()) {
                        listener.onDescendantNotification(event.getTopicPath(), event.getEventType());
                    } else {
                        listener.onTopicNotification(
                            event.getTopicPath(),
                            event.getTopicSpecification(),
                            event.getEventType());
                    }
                }

                @Override
                public void onError(Throwable reason) {
                    // Errors after the registration is established are delivered to the listener
                    if (!future.completeExceptionally(ErrorReasonException.toApiException(reason))) {
                        listener.onError(ErrorReasonException.localExceptionToErrorReason(reason));
                    }
                }

                @Override
                public void closeHandler() {
                    listener.onClose();
                }

                @Override
                public void onSessionClosed(Throwable t) {
                    // Session closure is reported to the listener as an error, not through
                    // onClose.
                    listener.onError(ErrorReasonException.localExceptionToErrorReason(t));
                }
            };

        // The method reference's receiver is evaluated here, so the deregistration service is
        // obtained now. On close, the conversation id is sent to it.
        final ConversationId cid =
            createConversation(
                apiHandler,
                internalSession.getServiceLocator()
                    .obtainService(CommonServices.TOPIC_NOTIFICATION_DEREGISTRATION)::sendCommand);

        // No registration request is sent to the server. The new conversation is given
        // ResponseHandlerState.ACTIVE locally, and the future stays incomplete until
        // activateHandler runs.
        internalSession.getConversations().respondIfPresent(cid, ResponseHandlerState.ACTIVE);

        return future;
    }

    /**
     * Implementation of {@link TopicNotifications.NotificationRegistration}.
     */
    @Immutable
    private static class NotificationRegistrationImpl implements TopicNotifications.NotificationRegistration {

        /**
         * Every selection and deselection sent through this object carries this id, which ties it
         * to this listener's conversation.
         */
        private final ConversationId cid;
        private final InternalRegistration registration;
        private final TopicSelectorParser parser;
        private final ServiceReference<TopicNotificationSelection, Void> selectionService;
        private final ServiceReference<TopicNotificationSelection, Void> deselectionService;

        /**
         * Constructor.
         *
         * @param internalSession the internal session
         * @param registration the underlying registration
         * @param parser parser for selection expressions
         */
        NotificationRegistrationImpl(
            InternalSession internalSession,
            InternalRegistration registration,
            TopicSelectorParser parser) {

            this.cid = registration.getConversationId();
            this.registration = registration;
            this.parser = parser;

            selectionService = internalSession.getServiceLocator().obtainService(
                CommonServices.TOPIC_NOTIFICATION_SELECTION);

            deselectionService = internalSession.getServiceLocator().obtainService(
                CommonServices.TOPIC_NOTIFICATION_DESELECTION);
        }

        @Override
        public CompletableFuture<?> close() {
            // thenApply with the identity function returns a dependent future that has the same
            // result, not the underlying future itself.
            return registration.close().thenApply(Functions.identity());
        }

        @Override
        public CompletableFuture<?> select(TopicSelector selector) {
            // A null selector throws NullPointerException with the message "topic selector" before
            // anything is sent. Otherwise the selector's expression is sent as it is.
            return selectionService.sendCommand(
                new TopicNotificationSelection(cid, Objects.requireNonNull(selector, "topic selector").getExpression()))
                    .thenApply(Functions.identity());
        }

        @Override
        public CompletableFuture<?> select(String selector) {
            // The string is parsed into a selector first, so both overloads send the same
            // expression form.
            return selectionService.sendCommand(
                new TopicNotificationSelection(
                    cid,
                    parser.parse(Objects.requireNonNull(selector, "topic selector")).getExpression()))
                        .thenApply(Functions.identity());
        }

        @Override
        public CompletableFuture<?> deselect(TopicSelector selector) {
            // Deselection mirrors select. The same null check applies and the expression goes to
            // the deselection service.
            return deselectionService.sendCommand(
                new TopicNotificationSelection(
                    cid,
                    Objects.requireNonNull(selector, "topic selector").getExpression()))
                        .thenApply(Functions.identity());
        }

        @Override
        public CompletableFuture<?> deselect(String selector) {
            // Like the string form of select, the string is parsed before its expression is sent
            // for deselection.
            return deselectionService.sendCommand(
                new TopicNotificationSelection(
                    cid,
                    parser.parse(Objects.requireNonNull(selector, "topic selector")).getExpression()))
                        .thenApply(Functions.identity());
        }
    }
}
