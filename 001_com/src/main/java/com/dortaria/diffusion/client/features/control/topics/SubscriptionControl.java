package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SubscriptionControl provides the ability to subscribe
 * sessions to topics.
 */
public interface SubscriptionControl extends Feature {

    /**
     * Subscribes a session to a single topic.
     *
     * @param sessionId the id of the session to subscribe
     * @param path the topic path
     * @return Asynchronous result
     * @throws IllegalArgumentException the session ID or topic path was
     *                                  {@code null} or invalid
     */
    CompletableFuture<?> subscribe(
        SessionId sessionId,
        String path) throws IllegalArgumentException;

    /**
     * Subscribes a session to the topics specified by selector.
     *
     * @param sessionId the ID of the session to subscribe
     * @param selector a topic selector expression
     *
     * @return Asynchronous result
     */
    CompletableFuture<?> subscribe(SessionId sessionId, TopicSelector selector);

    /**
     * Subscribes a session to a single topic.
     *
     * @param sessionId the id of the session to subscribe
     * @param path the topic path
     * @param callback the callback to receive the result
     * @throws IllegalArgumentException the session ID or topic path was
     *                                  {@code null} or invalid
     * @deprecated use {@link #subscribe(SessionId, String)}
     */
    @Deprecated
    void subscribe(
        SessionId sessionId,
        String path,
        SubscriptionCallback callback) throws IllegalArgumentException;

    /**
     * Subscribes a session to the topics specified by selector.
     *
     * @param sessionId the ID of the session to subscribe
     * @param selector a topic selector expression
     * @param callback the callback to receive the result
     *
     * @deprecated use {@link #subscribe(SessionId, TopicSelector)}
     */
    @Deprecated
    void subscribe(
        SessionId sessionId,
        TopicSelector selector,
        SubscriptionCallback callback);

    /**
     * Subscribes a session to a single topic.
     *
     * @param sessionId the id of the session to subscribe
     * @param path the topic path
     * @param context the context that will be passed on to the callback
     * @param callback the callback to receive the result
     * @throws IllegalArgumentException the session ID or topic path was
     *                                  {@code null} or invalid
     * @deprecated use {@link #subscribe(SessionId, String)}
     */
    @Deprecated
    <C> void subscribe(
        SessionId sessionId,
        String path,
        C context,
        SubscriptionContextCallback<C> callback) throws IllegalArgumentException;

    /**
     * Subscribes a session to the topics specified by selector.
     *
     * @param sessionId the ID of the session to subscribe
     * @param selector a topic selector expression
     * @param context the context that will be passed on to the callback
     * @param callback the callback to receive the result
     *
     * @deprecated use {@link #subscribe(SessionId, TopicSelector)}
     */
    @Deprecated
    <C> void subscribe(
        SessionId sessionId,
        TopicSelector selector,
        C context,
        SubscriptionContextCallback<C> callback);

    /**
     * Unsubscribes a session from a single topic.
     *
     * @param sessionId the id of the session to unsubscribe
     * @param path the topic path
     * @return Asynchronous result
     * @throws IllegalArgumentException the session ID or topic path was
     *                                  {@code null} or invalid
     */
    CompletableFuture<?> unsubscribe(
        SessionId sessionId,
        String path) throws IllegalArgumentException;

    /**
     * Unsubscribes a session from the topics specified by selector.
     *
     * @param sessionId the ID of the session to unsubscribe
     * @param selector a topic selector expression
     *
     * @return Asynchronous result
     */
    CompletableFuture<?> unsubscribe(SessionId sessionId, TopicSelector selector);

    /**
     * Unsubscribes a session from a single topic.
     *
     * @param sessionId the id of the session to unsubscribe
     * @param path the topic path
     * @param callback the callback to receive the result
     * @throws IllegalArgumentException the session ID or topic path was
     *                                  {@code null} or invalid
     * @deprecated use {@link #unsubscribe(SessionId, String)}
     */
    @Deprecated
    void unsubscribe(
        SessionId sessionId,
        String path,
        SubscriptionCallback callback) throws IllegalArgumentException;

    /**
     * Unsubscribes a session from the topics specified by selector.
     *
     * @param sessionId the ID of the session to unsubscribe
     * @param selector a topic selector expression
     * @param callback the callback to receive the result
     *
     * @deprecated use {@link #unsubscribe(SessionId, TopicSelector)}
     */
    @Deprecated
    void unsubscribe(
        SessionId sessionId,
        TopicSelector selector,
        SubscriptionCallback callback);

    /**
     * Unsubscribes a session from a single topic.
     *
     * @param sessionId the id of the session to unsubscribe
     * @param path the topic path
     * @param context the context that will be passed on to the callback
     * @param callback the callback to receive the result
     * @throws IllegalArgumentException the session ID or topic path was
     *                                  {@code null} or invalid
     * @deprecated use {@link #unsubscribe(SessionId, String)}
     */
    @Deprecated
    <C> void unsubscribe(
        SessionId sessionId,
        String path,
        C context,
        SubscriptionContextCallback<C> callback) throws IllegalArgumentException;

    /**
     * Unsubscribes a session from the topics specified by selector.
     *
     * @param sessionId the ID of the session to unsubscribe
     * @param selector a topic selector expression
     * @param context the context that will be passed on to the callback
     * @param callback the callback to receive the result
     *
     * @deprecated use {@link #unsubscribe(SessionId, TopicSelector)}
     */
    @Deprecated
    <C> void unsubscribe(
        SessionId sessionId,
        TopicSelector selector,
        C context,
        SubscriptionContextCallback<C> callback);

    /**
     * Subscribes sessions to the topic selected by path.
     *
     * @param sessionFilter filter expresses which sessions to subscribe
     * @param path the topic path
     * @return Asynchronous result
     * @throws IllegalArgumentException the filter was {@code null} or invalid
     */
    CompletableFuture<SubscriptionByFilterResult> subscribeByFilter(
        String sessionFilter,
        String path) throws IllegalArgumentException;

    /**
     * Subscribes sessions to the topic selected by selector.
     *
     * @param sessionFilter filter expresses which sessions to subscribe
     * @param selector a topic selector expression
     * @return Asynchronous result
     */
    CompletableFuture<SubscriptionByFilterResult> subscribeByFilter(
        String sessionFilter,
        TopicSelector selector);

    /**
     * Subscribes sessions to the topic selected by path.
     *
     * @param sessionFilter filter expresses which sessions to subscribe
     * @param path the topic path
     * @param callback the callback to receive the result
     * @throws IllegalArgumentException the filter was {@code null} or invalid
     * @deprecated use {@link #subscribeByFilter(String, String)}
     */
    @Deprecated
    void subscribeByFilter(
        String sessionFilter,
        String path,
        SubscriptionByFilterCallback callback) throws IllegalArgumentException;

    /**
     * Subscribes sessions to the topic selected by selector.
     *
     * @param sessionFilter filter expresses which sessions to subscribe
     * @param selector a topic selector expression
     * @param callback the callback to receive the result
     * @deprecated use {@link #subscribeByFilter(String, TopicSelector)}
     */
    @Deprecated
    void subscribeByFilter(
        String sessionFilter,
        TopicSelector selector,
        SubscriptionByFilterCallback callback);

    /**
     * Subscribes sessions to the topic selected by path.
     *
     * @param sessionFilter filter expresses which sessions to subscribe
     * @param path the topic path
     * @param context the context that will be passed on to the callback
     * @param callback the callback to receive the result
     * @throws IllegalArgumentException the filter was {@code null} or invalid
     * @deprecated use {@link #subscribeByFilter(String, String)}
     */
    @Deprecated
    <C> void subscribeByFilter(
        String sessionFilter,
        String path,
        C context,
        SubscriptionByFilterContextCallback<C> callback) throws IllegalArgumentException;

    /**
     * Subscribes sessions to the topic selected by selector.
     *
     * @param sessionFilter filter expresses which sessions to subscribe
     * @param selector a topic selector expression
     * @param context the context that will be passed on to the callback
     * @param callback the callback to receive the result
     * @deprecated use {@link #subscribeByFilter(String, TopicSelector)}
     */
    @Deprecated
    <C> void subscribeByFilter(
        String sessionFilter,
        TopicSelector selector,
        C context,
        SubscriptionByFilterContextCallback<C> callback);

    /**
     * Unsubscribes sessions from the topic selected by path.
     *
     * @param sessionFilter filter expresses which sessions to unsubscribe
     * @param path the topic path
     * @return Asynchronous result
     * @throws IllegalArgumentException the filter was {@code null} or invalid
     */
    CompletableFuture<SubscriptionByFilterResult> unsubscribeByFilter(
        String sessionFilter,
        String path) throws IllegalArgumentException;

    /**
     * Unsubscribes sessions from the topic selected by selector.
     *
     * @param sessionFilter filter expresses which sessions to unsubscribe
     * @param selector a topic selector expression
     * @return Asynchronous result
     */
    CompletableFuture<SubscriptionByFilterResult> unsubscribeByFilter(
        String sessionFilter,
        TopicSelector selector);

    /**
     * Unsubscribes sessions from the topic selected by path.
     *
     * @param sessionFilter filter expresses which sessions to unsubscribe
     * @param path the topic path
     * @param callback the callback to receive the result
     * @throws IllegalArgumentException the filter was {@code null} or invalid
     * @deprecated use {@link #unsubscribeByFilter(String, String)}
     */
    @Deprecated
    void unsubscribeByFilter(
        String sessionFilter,
        String path,
        SubscriptionByFilterCallback callback) throws IllegalArgumentException;

    /**
     * Unsubscribes sessions from the topic selected by selector.
     *
     * @param sessionFilter filter expresses which sessions to unsubscribe
     * @param selector a topic selector expression
     * @param callback the callback to receive the result
     * @deprecated use {@link #unsubscribeByFilter(String, TopicSelector)}
     */
    @Deprecated
    void unsubscribeByFilter(
        String sessionFilter,
        TopicSelector selector,
        SubscriptionByFilterCallback callback);

    /**
     * Unsubscribes sessions from the topic selected by path.
     *
     * @param sessionFilter filter expresses which sessions to unsubscribe
     * @param path the topic path
     * @param context the context that will be passed on to the callback
     * @param callback the callback to receive the result
     * @throws IllegalArgumentException the filter was {@code null} or invalid
     * @deprecated use {@link #unsubscribeByFilter(String, String)}
     */
    @Deprecated
    <C> void unsubscribeByFilter(
        String sessionFilter,
        String path,
        C context,
        SubscriptionByFilterContextCallback<C> callback) throws IllegalArgumentException;

    /**
     * Unsubscribes sessions from the topic selected by selector.
     *
     * @param sessionFilter filter expresses which sessions to unsubscribe
     * @param selector a topic selector expression
     * @param context the context that will be passed on to the callback
     * @param callback the callback to receive the result
     * @deprecated use {@link #unsubscribeByFilter(String, TopicSelector)}
     */
    @Deprecated
    <C> void unsubscribeByFilter(
        String sessionFilter,
        TopicSelector selector,
        C context,
        SubscriptionByFilterContextCallback<C> callback);

    /**
     * Subscription by filter result
     */
    interface SubscriptionByFilterResult {
        /**
         * The number of sessions selected by the subscription.
         *
         * @return the number of sessions
         */
        int numberSelected();
    }

    /**
     * Callback for subscription and unsubscription operations.
     *
     * @deprecated use the methods returning {@link CompletableFuture}
     */
    @Deprecated
    interface SubscriptionCallback extends com.dortaria.diffusion.client.features.Callback {
        /**
         * Called when a subscription or unsubscription operation has completed.
         */
        void onComplete();

        /**
         * A {@link SubscriptionCallback} that logs the above callback at
         * {@code DEBUG} level.
         *
         */
        class Default extends com.dortaria.diffusion.client.features.Callback.Default
                implements SubscriptionCallback {
            /**
             * Each Default class has its own logger keyed to its own nested class. Log output can
             * therefore be filtered per callback type.
             */
            private static final Logger LOG = LoggerFactory.getLogger(SubscriptionCallback.Default.class);

            /**
             * {@inheritDoc}
             */
            @Override
            public void onComplete() {
                // This completion carries no payload; only this callback's own string form
                // identifies which operation finished.
                LOG.debug("{} - Subscription/Unsubscription complete", this);
            }
        }
    }

    /**
     * Callback for subscription and unsubscription operations.
     *
     * @deprecated use the methods returning {@link CompletableFuture}
     */
    @Deprecated
    interface SubscriptionContextCallback<C> extends com.dortaria.diffusion.client.features.ContextCallback<C> {
        /**
         * Called when a subscription or unsubscription operation has completed.
         *
         * @param context the context registered with the callback
         */
        void onComplete(C context);

        /**
         * A {@link SubscriptionContextCallback} that logs the above callback at
         * {@code DEBUG} level.
         *
         */
        class Default<C> extends com.dortaria.diffusion.client.features.ContextCallback.Default<C>
                implements SubscriptionContextCallback<C> {
            /**
             * The logger is static and shared across all type arguments of this generic class.
             */
            private static final Logger LOG = LoggerFactory.getLogger(SubscriptionContextCallback.Default.class);

            /**
             * {@inheritDoc}
             */
            @Override
            public void onComplete(C context) {
                // The context is logged after the callback itself so each completion line can be
                // tied back to the request that supplied it. The context's toString is what
                // appears in the log, so a context without a useful string form gives little to go
                // on.
                LOG.debug("{} - Subscription/Unsubscription complete, context={}", this, context);
            }
        }
    }

    /**
     * Callback for subscription and unsubscription by session filter operations.
     *
     * @deprecated use the methods returning {@link CompletableFuture}
     */
    @Deprecated
    interface SubscriptionByFilterCallback extends Callback {
        /**
         * Called when a request to subscribe or unsubscribe topics
         * based on a session filter completes.
         *
         * @param numberSelected number of sessions selected by the filter
         */
        void onComplete(int numberSelected);

        /**
         * Called when a request to subscribe or unsubscribe topics
         * based on a session filter is rejected.
         *
         * @param errors the rejection messages
         */
        void onRejected(Collection<ErrorReport> errors);

        /**
         * A {@link SubscriptionByFilterCallback} that logs the above results at
         * {@link Logger#debug(String, Object...)} or
         * {@link Logger#error(String, Object...)} level.
         *
         */
        class Default extends Callback.Default implements SubscriptionByFilterCallback {
            /**
             * This logger is separate from the other callbacks' loggers, so filter-based results
             * can be tuned on their own.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(SubscriptionByFilterCallback.Default.class);

            /**
             * Logs the result at {@code DEBUG} level.
             */
            @Override
            public void onComplete(int numberSelected) {
                // The count is the number of sessions the filter selected. A count of zero is
                // still a completion and is logged at DEBUG, not treated as a rejection.
                LOG.debug(
                    "{} - Subscription/Unsubscription complete : {} sessions selected",
                    this,
                    numberSelected);
            }

            /**
             * Logs the result at {@code ERROR} level.
             */
            @Override
            public void onRejected(Collection<ErrorReport> errors) {
                // Rejections log at ERROR while completions log at DEBUG. This way a rejected
                // subscribe or unsubscribe by filter is still seen when debug output is off. The
                // whole error collection is written in a single log line.
                LOG.error(
                    "{} - Subscription/Unsubscription rejected : {}",
                    this,
                    errors);
            }
        }
    }

    /**
     * Callback for subscription and unsubscription by session filter operations.
     *
     * @deprecated use the methods returning {@link CompletableFuture}
     */
    @Deprecated
    interface SubscriptionByFilterContextCallback<C> extends ContextCallback<C> {
        /**
         * Called when a request to subscribe or unsubscribe topics
         * based on a session filter completes.
         *
         * @param context the context registered with the callback
         * @param numberSelected number of sessions selected by the filter
         */
        void onComplete(C context, int numberSelected);

        /**
         * Called when a request to subscribe or unsubscribe topics
         * based on a session filter is rejected.
         *
         * @param context the context registered with the callback
         * @param errors the rejection messages
         */
        void onRejected(C context, Collection<ErrorReport> errors);

        /**
         * A {@link SubscriptionByFilterContextCallback} that logs the above results at
         * {@link Logger#debug(String, Object...)} or
         * {@link Logger#error(String, Object...)} level.
         *
         */
        class Default<C> extends ContextCallback.Default<C> implements SubscriptionByFilterContextCallback<C> {
            /**
             * One logger is shared by every instance whatever the context type.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(SubscriptionByFilterContextCallback.Default.class);

            /**
             * Logs the result at {@code DEBUG} level.
             */
            @Override
            public void onComplete(C context, int numberSelected) {
                // A completion with zero sessions selected is still reported through this method,
                // not onRejected. The count and context are logged together so a given request's
                // result can be traced.
                LOG.debug(
                    "{} - Subscription/Unsubscription complete : {} sessions selected, Context={}",
                    this,
                    numberSelected,
                    context);
            }

            /**
             * Logs the result at {@code ERROR} level.
             */
            @Override
            public void onRejected(C context, Collection<ErrorReport> errors) {
                // Rejections are logged at ERROR, unlike completions at DEBUG, so a rejected
                // filter request is visible under default logging levels. The error reports are
                // printed as a collection, one entry per rejection message, followed by the
                // registered context.
                LOG.error(
                    "{} - Subscription/Unsubscription rejected : {}, Context={}",
                    this,
                    errors,
                    context);
            }
        }
    }
}
