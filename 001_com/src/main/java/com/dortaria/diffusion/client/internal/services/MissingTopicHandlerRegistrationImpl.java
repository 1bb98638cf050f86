/*
 * Wires client-side handling of missing-topic notifications. The constructor adds a command
 * service under CommonServices.MISSING_TOPIC to the registry, and the two register methods ask for
 * missing-topic requests that match a selector to be routed to a local handler. When such a
 * request arrives, MissingTopicsService parses its selector, acknowledges the request with TRUE
 * and passes a MissingTopicNotificationImpl to the conversation named in the request's context.
 * That conversation's adapter then forwards the notification either to a
 * MissingTopicNotificationStream, for the future-returning registration, or to a legacy
 * MissingTopicHandler, for the void registration. Both register paths use the default control
 * group.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Service implementation for registration of a MissingTopicHandler.
 *
 */
@Immutable
public final class MissingTopicHandlerRegistrationImpl
        extends AbstractRegistration
        implements MissingTopicHandlerRegistration {

    /**
     * Constructor.
     *
     * @param internalSession
     *            - the internal session
     * @param serviceRegistry
     *            - the services registry
     * @param selectorParser
     *            - the topic selector parser
     */
    public MissingTopicHandlerRegistrationImpl(
            InternalSession internalSession,
            MutableServiceRegistry serviceRegistry,
            TopicSelectorParser selectorParser) {
        super(internalSession);
        // The service is added during construction, so it is in the registry before any register
        // call; both register methods depend on it to turn incoming requests into notifications.
        serviceRegistry.add(CommonServices.MISSING_TOPIC, new MissingTopicsService(selectorParser));
    }

    @Override
    public CompletableFuture<Registration> register(
            String selectorExpression,
            TopicControl.MissingTopicNotificationStream handler) {
        // The same future is handed to the adapter and returned to the caller. Nothing in this
        // method completes it, so its outcome depends on the adapter and on
        // registerTopicControlHandler.
        WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();
        // The selector expression is sent as given and is not parsed here. Selectors are parsed
        // only when a request comes back, in MissingTopicsService.
        registerTopicControlHandler(
            new TopicControlRegistrationParameters(CommonServices.MISSING_TOPIC, ControlGroup.DEFAULT,
                    selectorExpression),
            new MissingTopicNotificationStreamAdapter(result, handler));
        // Returned without waiting here; callers learn the registration outcome through the
        // future.
        return result;
    }

    @Override
    public void register(
            String selectorString,
            TopicControl.MissingTopicHandler handler) {
        // The legacy path has no future, so the outcome reaches the handler through onActive. That
        // callback and onClose both receive the selector string passed here.
        registerTopicControlHandler(
            new TopicControlRegistrationParameters(CommonServices.MISSING_TOPIC, ControlGroup.DEFAULT,
                    selectorString),
            new MissingTopicHandlerAdapter(selectorString, handler));
    }

    /**
     * Service handler.
     */
    private static final class MissingTopicsService
            extends AbstractCommandService<MissingTopicRequest, Boolean, InternalSession> {

        /**
         * Shared by every request this service handles; it turns each request's selector string
         * into a TopicSelector.
         */
        private final TopicSelectorParser topicSelectorParser;

        /**
         * Constructor.
         *
         * @param topicSelectorParser
         *            - a topic selector parser
         */
        MissingTopicsService(TopicSelectorParser topicSelectorParser) {
            this.topicSelectorParser = topicSelectorParser;
        }

        @Override
        public void safeOnRequest(
                final InternalSession session,
                final MissingTopicRequest request,
                CommandService.ServiceCallback<Boolean> callback)
                throws NoSuchConversationException {

            // Parsing comes before the acknowledgement, so if parse throws, this method neither
            // responds nor dispatches.
            final TopicSelector selector = topicSelectorParser.parse(request.getSelector());
            final ConversationSet conversations = session.getConversations();
            // The acknowledgement is sent before dispatch, so it does not depend on the
            // conversation being found. A NoSuchConversationException from conversations.respond
            // propagates after TRUE has already been sent.
            callback.respond(Boolean.TRUE);
            // The request context names the conversation created at registration. The notification
            // carries the parsed selector together with the session properties and server names
            // taken from the request.
            conversations
                    .respond(request.getContext(), new MissingTopicNotificationImpl(
                            selector,
                            request.getSessionProperties(),
                            request.getServers()));
        }
    }

    /**
     * Adapter for the {@link TopicControl.MissingTopicHandler} to the
     * {@link AbstractRegistration.AbstractLegacyHandlerAdapter}.
     */
    private final class MissingTopicHandlerAdapter
            extends AbstractRegistration.AbstractLegacyHandlerAdapter<TopicControl.MissingTopicNotification> {

        /**
         * Kept only to hand back to onActive and onClose, which identify the registration to the
         * legacy handler by this string.
         */
        private final String selectorString;
        private final TopicControl.MissingTopicHandler handler;

        /**
         * Constructor.
         *
         * @param selectorString
         *            - the selector string for the missing topic notifications
         * @param handler
         *            - the MissingTopicHandler to adapt.
         */
        MissingTopicHandlerAdapter(
                String selectorString,
                TopicControl.MissingTopicHandler handler) {
            this.selectorString = selectorString;
            this.handler = handler;
        }

        /**
         * Receives the internal registration so the legacy handler has an object to act on once it
         * is active.
         */
        @Override
        public void activateHandler(InternalRegistration registration) {
            this.handler.onActive(this.selectorString, registration);
        }

        @Override
        public void respondToHandler(TopicControl.MissingTopicNotification response) {
            this.handler.onMissingTopic(response);
        }

        @Override
        public void closeHandler() {
            this.handler.onClose(this.selectorString);
        }

        /**
         * Delegates to the handler so that logs and diagnostics show the user's handler rather
         * than the adapter.
         */
        @Override
        public String toString() {
            return this.handler.toString();
        }
    }

    /**
     * Adapter for the {@link TopicControl.MissingTopicNotificationStream} to
     * the {@link AbstractRegistration.AbstractHandlerAdapter}.
     */
    private static final class MissingTopicNotificationStreamAdapter
            extends AbstractRegistration.AbstractHandlerAdapter<TopicControl.MissingTopicNotification> {

        /**
         * The user's stream; notifications, errors and close are all forwarded to it.
         */
        private final TopicControl.MissingTopicNotificationStream stream;

        /**
         * Constructor.
         *
         * @param registrationFuture
         *            - the {@link WaitProtectedCompletableFuture}
         * @param stream
         *            - the stream to adapt
         */
        MissingTopicNotificationStreamAdapter(
                WaitProtectedCompletableFuture<Registration> registrationFuture,
                TopicControl.MissingTopicNotificationStream stream) {
            super(registrationFuture);
            this.stream = stream;
        }

        @Override
        public void respondToHandler(TopicControl.MissingTopicNotification response) {
            this.stream.onMissingTopic(response);
        }

        /**
         * Errors raised after registration are converted to an ErrorReason by
         * localExceptionToErrorReason before they reach the stream's onError.
         */
        @Override
        protected void reportPostRegistrationError(Throwable reason) {
            this.stream.onError(ErrorReasonException.localExceptionToErrorReason(reason));
        }

        @Override
        public void closeHandler() {
            this.stream.onClose();
        }

        @Override
        public String toString() {
            return this.stream.toString();
        }
    }

    /**
     * Implementation of the {@link TopicControl.MissingTopicNotification} interface.
     */
    static final class MissingTopicNotificationImpl implements TopicControl.MissingTopicNotification {

        /**
         * A value object holding one missing-topic event; all three fields are set once, in the
         * constructor.
         */
        private final TopicSelector topicSelector;
        private final Map<String, String> sessionProperties;
        private final List<String> serverNames;

        /**
         * Constructor.
         *
         * @param selector
         *            - the topic selector that has no match
         * @param sessionProperties
         *            - the session properties of the session responsible
         *              for the missing topic
         * @param serverNames
         *            - the server names from the session responsible for
         *              the missing topic
         */
        MissingTopicNotificationImpl(
                final TopicSelector selector,
                final Map<String, String> sessionProperties,
                final List<String> serverNames) {
            // The arguments are stored as given, so the getters return the same references the
            // service passed in.
            this.topicSelector = selector;
            this.sessionProperties = sessionProperties;
            this.serverNames = serverNames;
        }

        @Override
        public Map<String, String> getSessionProperties() {
            return this.sessionProperties;
        }

        @Override
        public TopicSelector getTopicSelector() {
            return this.topicSelector;
        }

        @Override
        public List<String> getServerNames() {
            return this.serverNames;
        }

        @Override
        public int hashCode() {
            // Hashing and equality both cover the same three fields, so notifications that compare
            // equal also hash alike.
            return Objects.hash(this.topicSelector, this.sessionProperties, this.serverNames);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // The instanceof test also returns false for null.
            if (!(obj instanceof MissingTopicNotificationImpl)) {
                return false;
            }
            MissingTopicNotificationImpl other = (MissingTopicNotificationImpl) obj;
            return this.topicSelector.equals(other.topicSelector)
                    && this.sessionProperties.equals(other.sessionProperties)
                    && this.serverNames.equals(other.serverNames);
        }

        @Override
        public String toString() {
            // Shows all three fields, for example "MissingTopicNotification [Topic Selector=...,
            // Session Properties={...}, Server Names=[...]]".
            return "MissingTopicNotification [Topic Selector=" + this.topicSelector
                    + ", Session Properties=" + this.sessionProperties
                    + ", Server Names=" + this.serverNames
                    + "]";
        }
    }
}
