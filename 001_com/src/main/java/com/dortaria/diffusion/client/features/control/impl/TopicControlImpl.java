/*
 * Adds and removes topics and registers handlers for missing topics by sending requests through
 * services obtained from the session's service locator at construction. Each operation comes in a
 * future form and in a callback form. The plain callback forms delegate to the context forms
 * through static adapters that pass the callback itself as the context. On the add path, a reply
 * other than CREATED becomes an EXISTS failure. Failures are mapped by exception type to a
 * TopicAddFailReason, and any failure with no mapping is reported as a discard. Removal works from
 * either a parsed TopicSelector or a raw selector string.
 */
package com.dortaria.diffusion.client.features.control.impl;

import static com.dortaria.diffusion.command.ErrorReasonException.localExceptionToErrorReason;
import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.MissingTopicHandlerRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.PermissionsException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Top level implementation of the topic control feature.
 */
@Immutable
public final class TopicControlImpl extends AbstractFeature implements TopicControl {

    /**
     * Its replies are AddTopicResult values that the callback path compares against CREATED.
     */
    private final ServiceReference<TopicAddRequest, AddTopicResult> topicAddService;
    /**
     * Its replies are Integer values, wrapped into TopicRemovalResult by the future form and
     * ignored by the callback form.
     */
    private final ServiceReference<RemoveTopicsRequest, Integer> theTopicRemovalService;
    /**
     * Used only by the future form of removeTopics that takes a String; the callback form sends
     * its string unparsed.
     */
    private final TopicSelectorParser theTopicSelectorParser;
    private final MissingTopicHandlerRegistration missingTopicHandlerRegistration;

    /**
     * Constructor.
     *
     * @param session {@link Session}
     * @param internalSession {@link InternalSession}
     * @param topicSelectorParser {@link TopicSelectorParser}
     * @param missingTopicHandlerRegistration {@link MissingTopicHandlerRegistration}
     */
    public TopicControlImpl(
            Session session,
            InternalSession internalSession,
            TopicSelectorParser topicSelectorParser,
            MissingTopicHandlerRegistration missingTopicHandlerRegistration) {

        super(session, internalSession);

        theTopicSelectorParser = topicSelectorParser;
        // Missing-topic handler registration is fully delegated to this collaborator; this class
        // only null-checks the arguments.
        this.missingTopicHandlerRegistration = missingTopicHandlerRegistration;

        final ServiceLocator serviceLocator = internalSession.getServiceLocator();
        theTopicRemovalService =
            serviceLocator.obtainService(CommonServices.TOPIC_REMOVAL);
        topicAddService = serviceLocator.obtainService(CommonServices.TOPIC_ADD);
    }

    @Override
    public TopicSpecification newSpecification(TopicType topicType) {
        // Builds a specification locally for the given type; nothing is sent to the server.
        return new TopicSpecificationImpl(requireNonNull(topicType, "topicType is null"));
    }

    @Override
    public CompletableFuture<AddTopicResult> addTopic(String topicPath, TopicType topicType) {
        final String path = requireNonNull(topicPath, "topicPath is null");
        final TopicType type = requireNonNull(topicType, "topicType is null");
        // A type-only add is sent as a TopicAddRequest with a new default specification of that
        // type.
        return topicAddService
            .sendCommand(new TopicAddRequest(path, new TopicSpecificationImpl(type)))
            .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<AddTopicResult> addTopic(String topicPath, TopicSpecification specification) {
        final String path = requireNonNull(topicPath, "topicPath is null");
        return topicAddService
            .sendCommand(
                new TopicAddRequest(path, requireNonNull(specification, "specification is null")))
            .thenApply(Functions.identity());
    }

    private static final AddContextCallback<AddCallback> ADD_TOPIC_CONTEXT_CALLBACK_ADAPTER =
            new AddTopicContextCallbackAdapter();

    @Override
    public void addTopic(String topicPath, TopicSpecification specification, AddCallback callback)
        throws SessionClosedException {
        // The callback doubles as the context, and the static adapter unwraps it for each outcome.
        addTopic(topicPath, specification, requireNonNull(callback, "callback is null"),
                ADD_TOPIC_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void addTopic(
            final String topicPath,
            final TopicSpecification specification,
            final C context,
            final AddContextCallback<C> callback) throws SessionClosedException {

        requireNonNull(callback, "callback is null");

        // Path and specification are null-checked while the request is built, before anything is
        // sent.
        final TopicAddRequest request = new TopicAddRequest(
                requireNonNull(topicPath, "topicPath is null"),
                requireNonNull(specification, "specification is null"));

        topicAddService.sendCommand(
                request,
                new ReferenceCallback<AddTopicResult>() {

                    @Override
                    public void onResponse(AddTopicResult response) {

                        // Only CREATED counts as success; any other reply is reported as an EXISTS
                        // failure rather than as an error.
                        if (response == AddTopicResult.CREATED) {
                            callback.onTopicAdded(context, topicPath);
                        }
                        else {
                            callback.onTopicAddFailed(context, topicPath, TopicAddFailReason.EXISTS);
                        }
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        // Mapped failures reach onTopicAddFailed; a null mapping means the
                        // exception type is not recognised, and the callback gets onDiscard
                        // instead.
                        TopicAddFailReason reason = exceptionToFailReason(ex);
                        if (reason != null) {
                            callback.onTopicAddFailed(context, topicPath, reason);
                        }
                        else {
                            callback.onDiscard(context);
                        }
                    }
                });
    }

    private static TopicAddFailReason exceptionToFailReason(Throwable t) {
        // The throwable is first converted with ErrorReasonException.toApiException. The
        // instanceof checks then run in order and the first match wins, so AddTopicException maps
        // to UNEXPECTED_ERROR only when none of the earlier types matched. Any other exception
        // returns null.
        final Throwable ex = ErrorReasonException.toApiException(t);

        if (ex instanceof ExistingTopicException) {
            return TopicAddFailReason.EXISTS_MISMATCH;
        }

        if (ex instanceof InvalidTopicPathException) {
            return TopicAddFailReason.INVALID_NAME;
        }

        if (ex instanceof PermissionsException) {
            return TopicAddFailReason.PERMISSIONS_FAILURE;
        }

        if (ex instanceof InvalidTopicSpecificationException) {
            return TopicAddFailReason.INVALID_DETAILS;
        }

        if (ex instanceof ClusterRepartitionException) {
            return TopicAddFailReason.CLUSTER_REPARTITION;
        }

        if (ex instanceof IncompatibleExistingTopicException) {
            return TopicAddFailReason.EXISTS_INCOMPATIBLE;
        }

        if (ex instanceof TopicLicenseLimitException) {
            return TopicAddFailReason.EXCEEDED_LICENSE_LIMIT;
        }

        if (ex instanceof AddTopicException) {
            return TopicAddFailReason.UNEXPECTED_ERROR;
        }

        return null;
    }

    /**
     * Context callback adapter for
     * {@link TopicControlImpl#addTopic(String, TopicSpecification, AddCallback)}.
     */
    private static class AddTopicContextCallbackAdapter implements AddContextCallback<AddCallback> {

        @Override
        public void onDiscard(AddCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onTopicAdded(AddCallback callback, String topicPath) {
            callback.onTopicAdded(topicPath);
        }

        @Override
        public void onTopicAddFailed(AddCallback callback, String topicPath, TopicAddFailReason reason) {
            callback.onTopicAddFailed(topicPath, reason);
        }
    }

    @Override
    public CompletableFuture<TopicRemovalResult> removeTopics(TopicSelector topicSelector) {
        // The selector's expression string goes into the request. The Integer reply is wrapped in
        // a lambda implementing TopicRemovalResult whose single abstract method returns that
        // Integer.
        return theTopicRemovalService
            .sendCommand(
                new RemoveTopicsRequest(
                    requireNonNull(topicSelector, "topicSelector is null").getExpression()))
            .thenApply(r -> () -> r);
    }

    @Override
    public CompletableFuture<TopicRemovalResult> removeTopics(String topicSelector)
        throws IllegalArgumentException {
        // The string is parsed before anything is sent, so an expression the parser rejects fails
        // on the calling thread and no request goes out.
        return removeTopics(
            theTopicSelectorParser.parse(requireNonNull(topicSelector, "topicSelector is null")));
    }

    private static final RemovalContextCallback<RemovalCallback> TOPIC_REMOVAL_CONTEXT_CALLBACK_ADAPTER =
            new TopicRemovalContextCallbackAdapter();

    @Override
    public void remove(
            String topicSelector,
            final RemovalCallback callback)
            throws IllegalArgumentException, SessionClosedException {
        remove(
                topicSelector,
                requireNonNull(callback, "callback is null"),
                TOPIC_REMOVAL_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void remove(
            String topicSelector,
            final C context,
            final RemovalContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {

        requireNonNull(callback, "callback is null");

        // The selector string is placed in the request as given, without going through
        // theTopicSelectorParser.
        theTopicRemovalService.sendCommand(
                new RemoveTopicsRequest(requireNonNull(topicSelector, "topicSelector is null")),
                new ReferenceCallback<Integer>() {

                    @Override
                    public void onResponse(Integer response) {
                        // The Integer reply is not passed on; the callback only learns that the
                        // removal succeeded.
                        callback.onTopicsRemoved(context);
                    }

                    @Override
                    public void onFailure(Throwable reason) {
                        // Failures arrive as an ErrorReason via localExceptionToErrorReason, with
                        // the same context.
                        callback.onError(context, localExceptionToErrorReason(reason));
                    }
                });
    }

    @Override
    public CompletableFuture<Registration> addMissingTopicHandler(
            String topicPath,
            MissingTopicNotificationStream handler) {
        // Identity passes the registration through unchanged into a dependent future of the
        // declared Registration type.
        return missingTopicHandlerRegistration
            .register(
                requireNonNull(topicPath, "topicPath is null"),
                requireNonNull(handler, "handler is null"))
            .thenApply(Functions.identity());
    }

    @Override
    public void addMissingTopicHandler(String topicPath, MissingTopicHandler handler)
            throws SessionClosedException {
        // This callback-style form ignores whatever register returns, so the caller gets no
        // registration handle from this method.
        missingTopicHandlerRegistration.register(
                requireNonNull(topicPath, "topicPath is null"),
                requireNonNull(handler, "handler is null"));
    }

    /**
     * Context callback adapter for
     * {@link TopicControlImpl#remove(String, RemovalCallback)}.
     */
    private static class TopicRemovalContextCallbackAdapter implements RemovalContextCallback<RemovalCallback> {

        /**
         * Drops the context layer by forwarding straight to the RemovalCallback that was used as
         * the context.
         */
        @Override
        public void onError(RemovalCallback callback, ErrorReason errorReason) {
            callback.onError(errorReason);
        }

        @Override
        public void onTopicsRemoved(RemovalCallback callback) {
            callback.onTopicsRemoved();
        }
    }
}
