/*
 * Sends subscribe and unsubscribe requests on behalf of other sessions to the server, either for
 * one session identified by id or for every session matching a filter. Each overload that takes
 * topics as a String parses it with the shared parser and delegates to its TopicSelector
 * counterpart. Each plain-callback overload delegates to its context-callback counterpart, passing
 * the user's callback as the context and a shared stateless adapter as the callback. The final
 * context-callback or future-returning overloads build a request and send it through one of four
 * service references fixed in the constructor. Per-session requests carry a session id and a
 * selector expression and answer with nothing. Filter requests carry a filter and an expression
 * and answer with a count or parser errors.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.topics.SubscriptionControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Feature implementation for subscription control.
 */
public final class SubscriptionControlImpl extends AbstractFeature implements SubscriptionControl {

    /**
     * Used only by the String overloads, which is why only they declare IllegalArgumentException;
     * the TopicSelector overloads skip parsing and use the selector's expression as given.
     */
    private final TopicSelectorParser topicSelectorParser;

    /**
     * Per-session services: the request names one session by id, and the response carries no
     * value, so success is signalled only by completion.
     */
    private final ServiceReference<SubscriptionRequest, Void> subscriber;
    private final ServiceReference<SubscriptionRequest, Void> unsubscriber;
    /**
     * Filter services answer with CountOrParserErrors: either a count of affected sessions or
     * errors found in the filter.
     */
    private final ServiceReference<SessionFilterAndTopicSelector, CountOrParserErrors> filterSubscriber;
    private final ServiceReference<SessionFilterAndTopicSelector, CountOrParserErrors> filterUnsubscriber;

    /**
     * Static and shared by every instance because it holds no state: the plain
     * SubscriptionCallback travels as the context value and the adapter forwards each event to it.
     */
    private static final SubscriptionContextCallback<SubscriptionCallback> SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER =
            new SubscriptionContextCallbackAdapter();
    /**
     * Filter counterpart of the adapter above, forwarding all three outcomes to the
     * SubscriptionByFilterCallback passed as context.
     */
    private static final SubscriptionByFilterContextCallback<SubscriptionByFilterCallback> FILTER_SUBSCRIPTION_CALLBACK_ADAPTER =
            new FilterContextCallbackAdapter();

    /**
     * Constructor.
     *
     * @param facade
     *            an opaque token used when a facade to the session is
     *            required
     * @param session
     *            the {@link InternalSession}
     * @param topicSelectorParser
     *            a parser specification to use
     */
    public SubscriptionControlImpl(
            Session facade,
            InternalSession session,
            TopicSelectorParser topicSelectorParser) {

        super(facade, session);
        this.topicSelectorParser = topicSelectorParser;

        // The four services are looked up once here, so every request from this instance goes
        // through the same references for the feature's lifetime.
        subscriber = session.getServiceLocator().obtainService(CommonServices.SUBSCRIBE_CONTROL);
        unsubscriber = session.getServiceLocator().obtainService(CommonServices.UNSUBSCRIBE_CONTROL);
        filterSubscriber = session.getServiceLocator().obtainService(CommonServices.FILTER_SUBSCRIBE);
        filterUnsubscriber = session.getServiceLocator().obtainService(CommonServices.FILTER_UNSUBSCRIBE);
    }

    @Override
    public CompletableFuture<?> subscribe(SessionId clientId, String topics)
            throws IllegalArgumentException, SessionClosedException {

        // The null check runs before parsing, so a null topics string fails with "topics is null"
        // rather than reaching the parser.
        return subscribe(
            clientId,
            topicSelectorParser.parse(Objects.requireNonNull(topics, "topics is null")));
    }

    @Override
    public CompletableFuture<?> subscribe(SessionId clientId, TopicSelector topics)
            throws SessionClosedException {

        // The selector is checked before the session id, so when both are null the exception
        // reports topics.
        TopicSelector selector = Objects.requireNonNull(topics, "topics is null");
        // The cast requires the id to be an InternalSessionId and throws ClassCastException
        // otherwise. thenApply returns a new dependent stage that completes when the command's
        // future does, so callers never hold the stage that sendCommand returned.
        return subscriber.sendCommand(
                new SubscriptionRequest(
                        (InternalSessionId) Objects.requireNonNull(clientId, "sessionId is null"),
                        selector.getExpression()))
                .thenApply(Functions.identity());
    }

    @Override
    public void subscribe(SessionId clientId, String topics, SubscriptionCallback callback)
            throws IllegalArgumentException, SessionClosedException {

        // The callback is not checked here; the TopicSelector overload checks it after parsing, so
        // a bad topics string is reported before a null callback.
        subscribe(
            clientId,
            topicSelectorParser.parse(Objects.requireNonNull(topics, "topics is null")),
            callback);
    }

    @Override
    public void subscribe(SessionId clientId, TopicSelector topics, SubscriptionCallback callback)
            throws SessionClosedException {

        // Routes through the context overload with the callback as context: a success runs
        // adapter.onComplete(callback), which calls callback.onComplete().
        subscribe(
            clientId,
            topics,
            Objects.requireNonNull(callback, "callback is null"),
            SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void subscribe(SessionId clientId, String topics, C context, SubscriptionContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {

        subscribe(
            clientId,
            topicSelectorParser.parse(Objects.requireNonNull(topics, "topics is null")),
            context,
            callback);
    }

    @Override
    public <C> void subscribe(SessionId clientId, TopicSelector topics, final C context,
            final SubscriptionContextCallback<C> callback) throws SessionClosedException {

        // Checked eagerly so a null callback fails on the caller's thread instead of inside a
        // response handler later.
        Objects.requireNonNull(callback, "callback is null");
        dispatchRequest(clientId, topics, subscriber, new ReferenceCallback<Void>() {

            @Override
            public void onResponse(Void response) {
                callback.onComplete(context);
            }

            @Override
            public void onFailure(Throwable reason) {
                // A failure is reported twice: first to the session's error handler, using the
                // throwable's toString as the message, then to the caller as a discard; the caller
                // never sees the throwable itself.
                internalSession().getErrorHandler().notifyError(
                        new SessionErrorImpl(reason.toString(), reason));
                callback.onDiscard(context);
            }
        });
    }

    @Override
    public CompletableFuture<?> unsubscribe(SessionId clientId, String topics)
            throws IllegalArgumentException, SessionClosedException {

        // Same parse-then-delegate pattern as subscribe, ending at the unsubscribe service.
        return unsubscribe(
            clientId,
            topicSelectorParser.parse(Objects.requireNonNull(topics, "topics is null")));
    }

    @Override
    public CompletableFuture<?> unsubscribe(SessionId clientId, TopicSelector topics)
            throws SessionClosedException {

        TopicSelector selector = Objects.requireNonNull(topics, "topics is null");
        // Mirrors the future-returning subscribe, including the check order and the cast, but
        // sends to the unsubscribe service.
        return unsubscriber.sendCommand(
                new SubscriptionRequest(
                        (InternalSessionId) Objects.requireNonNull(clientId, "sessionId is null"),
                        selector.getExpression()))
                .thenApply(Functions.identity());
    }

    @Override
    public void unsubscribe(SessionId clientId, String topics, SubscriptionCallback callback)
            throws IllegalArgumentException, SessionClosedException {

        unsubscribe(
            clientId,
            topicSelectorParser.parse(Objects.requireNonNull(topics, "topics is null")),
            callback);
    }

    @Override
    public void unsubscribe(SessionId clientId, TopicSelector topics, SubscriptionCallback callback)
            throws SessionClosedException {

        // Same adaptation as the subscribe variant, so onComplete or onDiscard reaches the plain
        // callback.
        unsubscribe(
            clientId,
            topics,
            Objects.requireNonNull(callback, "callback is null"),
            SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void unsubscribe(
            SessionId clientId,
            String topics,
            C context,
            SubscriptionContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        unsubscribe(
            clientId,
            topicSelectorParser.parse(Objects.requireNonNull(topics, "topics is null")),
            context,
            callback);
    }

    @Override
    public <C> void unsubscribe(SessionId clientId, TopicSelector topics, final C context,
            final SubscriptionContextCallback<C> callback) throws SessionClosedException {

        Objects.requireNonNull(callback, "callback is null");
        // Identical handling to the context subscribe, differing only in the service the request
        // goes to.
        dispatchRequest(clientId, topics, unsubscriber, new ReferenceCallback<Void>() {

            @Override
            public void onResponse(Void response) {
                callback.onComplete(context);
            }

            @Override
            public void onFailure(Throwable reason) {
                internalSession().getErrorHandler().notifyError(
                        new SessionErrorImpl(reason.toString(), reason));
                callback.onDiscard(context);
            }
        });
    }

    /* Common routine for handling subscribe/unsubscribe to specific topic/clientId pairs */
    private static void dispatchRequest(
            SessionId clientId,
            TopicSelector selector,
            ServiceReference<SubscriptionRequest, Void> service,
            ReferenceCallback<Void> callback) {

        // Arguments are evaluated left to right, so the session id is checked and cast before the
        // selector is checked; with both null the message is "sessionId is null".
        service.sendCommand(
                new SubscriptionRequest(
                        (InternalSessionId) Objects.requireNonNull(clientId, "sessionId is null"),
                        Objects.requireNonNull(selector, "selector is null").getExpression()),
                callback);
    }

    @Override
    public CompletableFuture<SubscriptionByFilterResult> subscribeByFilter(final String selector, String topics)
            throws IllegalArgumentException {

        // Parsing happens before the filter is checked, so a null filter with an unparsable topics
        // string fails in the parser first.
        TopicSelector topicSelector = topicSelectorParser.parse(Objects.requireNonNull(topics, "topics is null"));
        return subscribeByFilter(selector, topicSelector);
    }

    @Override
    public CompletableFuture<SubscriptionByFilterResult> subscribeByFilter(final String selector, TopicSelector topics) {

        // The filter is checked before the topics, so with both null the message is "filter is
        // null".
        SessionFilterAndTopicSelector request =
            new SessionFilterAndTopicSelector(
                Objects.requireNonNull(selector, "filter is null"),
                Objects.requireNonNull(topics, "topics is null").getExpression());

        // The count is copied into a final local and captured by a lambda serving as
        // SubscriptionByFilterResult, whose single method takes no arguments; a response with
        // count 3 yields a result that returns 3 on every call.
        return filterSubscriber
                .sendCommand(request)
                .thenApply(response -> {
                    final int count = response.getCountChecked();
                    return () -> count;
                });
    }

    @Override
    public void subscribeByFilter(final String filter,
            String topics,
            final SubscriptionByFilterCallback callback)
            throws IllegalArgumentException, SessionClosedException {

        // Both topics and callback are checked here, topics first, before delegating to the
        // context overload with the callback as the context.
        subscribeByFilter(
            filter,
            topicSelectorParser.parse(Objects.requireNonNull(topics, "topics is null")),
            Objects.requireNonNull(callback, "callback is null"),
            FILTER_SUBSCRIPTION_CALLBACK_ADAPTER);
    }

    @Override
    public void subscribeByFilter(final String filter,
            TopicSelector topics,
            final SubscriptionByFilterCallback callback)
            throws SessionClosedException {

        subscribeByFilter(
            filter,
            topics,
            Objects.requireNonNull(callback, "callback is null"),
            FILTER_SUBSCRIPTION_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void subscribeByFilter(final String filter,
            String topics,
            final C context,
            SubscriptionByFilterContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {

        subscribeByFilter(
            filter,
            topicSelectorParser.parse(Objects.requireNonNull(topics, "topics is null")),
            context,
            callback);
    }

    @Override
    public <C> void subscribeByFilter(final String selector,
            TopicSelector topics,
            final C context,
            final SubscriptionByFilterContextCallback<C> callback)
            throws SessionClosedException {

        // Unlike the future form, this path reads hasErrors and getErrors directly, so filter
        // parse errors reach the caller as a rejection instead of inside a future.
        Objects.requireNonNull(callback, "callback is null");
        SessionFilterAndTopicSelector request =
            new SessionFilterAndTopicSelector(
                Objects.requireNonNull(selector, "filter is null"),
                Objects.requireNonNull(topics, "topics is null").getExpression());
        filterSubscriber.sendCommand(request, new ReferenceCallback<CountOrParserErrors>() {

            @Override
            public void onResponse(CountOrParserErrors response) {
                // Exactly one callback method runs per response: onRejected with the error
                // collection when errors exist, otherwise onComplete with the count.
                if (response.hasErrors()) {
                    callback.onRejected(context, response.getErrors());
                } else {
                    callback.onComplete(context, response.getCount());
                }
            }

            @Override
            public void onFailure(Throwable reason) {
                // Failures are only converted to an ErrorReason for the callback; unlike the
                // per-session path, the session's error handler is not notified.
                callback.onError(context, ErrorReasonException.localExceptionToErrorReason(reason));
            }
        });
    }

    @Override
    public CompletableFuture<SubscriptionByFilterResult> unsubscribeByFilter(final String filter, String topics)
            throws IllegalArgumentException {

        // Same ordering as subscribeByFilter: topics is parsed before the filter is checked.
        TopicSelector topicSelector = topicSelectorParser.parse(Objects.requireNonNull(topics, "topics is null"));
        return unsubscribeByFilter(filter, topicSelector);
    }

    @Override
    public CompletableFuture<SubscriptionByFilterResult> unsubscribeByFilter(final String filter, TopicSelector topics) {

        SessionFilterAndTopicSelector request =
            new SessionFilterAndTopicSelector(
                Objects.requireNonNull(filter, "filter is null"),
                Objects.requireNonNull(topics, "topics is null").getExpression());
        // Mirrors the future-returning subscribeByFilter: the count is captured into a result
        // object and returned through the stage.
        return filterUnsubscriber
                .sendCommand(request)
                .thenApply(response -> {
                    final int count = response.getCountChecked();
                    return () -> count;
                });
    }

    @Override
    public void unsubscribeByFilter(final String filter,
            String topics,
            final SubscriptionByFilterCallback callback)
            throws IllegalArgumentException, SessionClosedException {

        // Same adaptation as the filter subscribe variants: the callback becomes the context and
        // the filter adapter becomes the callback.
        unsubscribeByFilter(
            filter,
            topicSelectorParser.parse(Objects.requireNonNull(topics, "topics is null")),
            Objects.requireNonNull(callback, "callback is null"),
            FILTER_SUBSCRIPTION_CALLBACK_ADAPTER);
    }

    @Override
    public void unsubscribeByFilter(final String filter,
            TopicSelector topics,
            final SubscriptionByFilterCallback callback)
            throws SessionClosedException {

        // The callback is checked here even though the context overload checks it again, so a null
        // callback never reaches the adapter.
        unsubscribeByFilter(
            filter,
            topics,
            Objects.requireNonNull(callback, "callback is null"),
            FILTER_SUBSCRIPTION_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void unsubscribeByFilter(final String filter,
            String topics,
            final C context,
            SubscriptionByFilterContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {

        // Callback nullness is left to the TopicSelector overload, which checks it before building
        // the request.
        unsubscribeByFilter(
            filter,
            topicSelectorParser.parse(Objects.requireNonNull(topics, "topics is null")),
            context,
            callback);
    }

    @Override
    public <C> void unsubscribeByFilter(final String selector,
            TopicSelector topics,
            final C context,
            final SubscriptionByFilterContextCallback<C> callback)
            throws SessionClosedException {

        // The callback is checked before the filter and topics, so with all three null the message
        // is "callback is null".
        Objects.requireNonNull(callback, "callback is null");
        SessionFilterAndTopicSelector request =
            new SessionFilterAndTopicSelector(
                Objects.requireNonNull(selector, "filter is null"),
                Objects.requireNonNull(topics, "topics is null").getExpression());
        filterUnsubscriber.sendCommand(request, new ReferenceCallback<CountOrParserErrors>() {

            @Override
            public void onResponse(CountOrParserErrors response) {
                // Same three-way split as filter subscribe: rejection with errors, completion with
                // a count, or an error on failure.
                if (response.hasErrors()) {
                    callback.onRejected(context, response.getErrors());
                } else {
                    callback.onComplete(context, response.getCount());
                }
            }

            @Override
            public void onFailure(Throwable reason) {
                // The throwable is converted to an ErrorReason so the caller receives a reason
                // value, not the exception.
                callback.onError(context, ErrorReasonException.localExceptionToErrorReason(reason));
            }
        });
    }

    /**
     * Receives the user's SubscriptionCallback as the context argument and calls its matching
     * no-argument method, dropping the context parameter.
     */
    private static class SubscriptionContextCallbackAdapter
    implements SubscriptionContextCallback<SubscriptionCallback> {

        @Override
        public void onDiscard(SubscriptionCallback t) {
            t.onDiscard();
        }

        @Override
        public void onComplete(SubscriptionCallback t) {
            t.onComplete();
        }
    }

    /**
     * Unwraps the context-style filter callback: the context is the user's
     * SubscriptionByFilterCallback, and each of the three outcomes is forwarded with its payload.
     */
    private static class FilterContextCallbackAdapter
    implements SubscriptionByFilterContextCallback<SubscriptionByFilterCallback> {

        @Override
        public void onError(SubscriptionByFilterCallback t, ErrorReason errorReason) {
            t.onError(errorReason);
        }

        @Override
        public void onComplete(SubscriptionByFilterCallback t, int number) {
            // The number is the count from the server response, passed through unchanged.
            t.onComplete(number);
        }

        @Override
        public void onRejected(SubscriptionByFilterCallback t, Collection<ErrorReport> errors) {
            // The errors collection from the response is passed through as received, without
            // copying or filtering.
            t.onRejected(errors);
        }
    }
}
