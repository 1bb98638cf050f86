package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.views.TopicViews;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topics API.
 */
public interface Topics extends TopicUpdate, TopicViews, SessionTrees {

    /**
     * Register a value stream with the session for a particular value type.
     *
     * @param selector the topic selector
     * @param topicType the value type
     * @param stream the stream
     * @throws IllegalArgumentException if the arguments are invalid
     */
    <V> void addStream(
            TopicSelector selector,
            Class<? extends V> topicType,
            ValueStream<V> stream) throws IllegalArgumentException;

    /**
     * Register a value stream with the session for a particular value type.
     *
     * @param selector the topic selector
     * @param topicType the value type
     * @param stream the stream
     * @throws IllegalArgumentException if the arguments are invalid
     */
    <V> void addStream(
        String selector,
        Class<? extends V> topicType,
        ValueStream<V> stream) throws IllegalArgumentException;

    /**
     * Register a fallback value stream with the session for a particular value type.
     *
     * @param fallback the value type
     * @param stream the stream
     * @throws IllegalArgumentException if the arguments are invalid
     */
    <V> void addFallbackStream(Class<? extends V> fallback, ValueStream<V> stream) throws IllegalArgumentException;

    /**
     * Install a time series stream for a topic selector.
     *
     * @param selector the topic selector
     * @param eventType the time series event value class
     * @param stream the stream
     * @throws IllegalArgumentException if the arguments are invalid
     */
    <V> void addTimeSeriesStream(
        TopicSelector selector,
        Class<? extends V> eventType,
        ValueStream<TimeSeries.Event<V>> stream) throws IllegalArgumentException;

    /**
     * Install a time series stream for a topic selector.
     *
     * @param selector the topic selector
     * @param eventType the time series event value class
     * @param stream the stream
     * @throws IllegalArgumentException if the arguments are invalid
     */
    <V> void addTimeSeriesStream(
        String selector,
        Class<? extends V> eventType,
        ValueStream<TimeSeries.Event<V>> stream) throws IllegalArgumentException;

    /**
     * Remove a stream from this session.
     *
     * @param stream the stream instance
     */
    void removeStream(Stream stream);

    /**
     * Subscribe to a set of topics.
     *
     * @param selector to the topics to subscribe to
     * @return a CompletableFuture for the request
     */
    CompletableFuture<?> subscribe(
        TopicSelector selector);

    /**
     * Subscribe to a set of topics.
     *
     * @param selector to the topics to subscribe to
     * @return a CompletableFuture for the request
     */
    CompletableFuture<?> subscribe(
        String selector);

    /**
     * Unsubscribe from a set of topics.
     *
     * @param selector to the topics to unsubscribe from
     * @return a CompletableFuture for the request
     */
    CompletableFuture<?> unsubscribe(
        TopicSelector selector);

    /**
     * Unsubscribe from a set of topics.
     *
     * @param selector to the topics to unsubscribe from
     * @return a CompletableFuture for the request
     */
    CompletableFuture<?> unsubscribe(
        String selector);

    /**
     * Subscribe and notify the given {@code completionCallback} when the
     * request completes.
     *
     * @param selector to the topics to subscribe to
     * @param completionCallback callback to notify when the request completes
     * @see CompletionCallback
     * @deprecated replaced by {@link #subscribe(TopicSelector)}
     */
    @Deprecated
    void subscribe(
        TopicSelector selector,
        CompletionCallback completionCallback);

    /**
     * Subscribe and notify the given {@code completionCallback} when the
     * request completes.
     *
     * @param selector to the topics to subscribe to
     * @param completionCallback callback to notify when the request completes
     * @throws IllegalArgumentException if the selector is invalid
     * @see CompletionCallback
     * @deprecated replaced by {@link #subscribe(String)}
     */
    @Deprecated
    void subscribe(
        String selector,
        CompletionCallback completionCallback)
        throws IllegalArgumentException;

    /**
     * Subscribe to a set of topics and notify a
     * {@link CompletionContextCallback} when the request completes.
     *
     * @param <C> the context type
     * @param selector to the topics to subscribe to
     * @param context to pass to the {@link CompletionContextCallback}
     * @param completionCallback callback to notify when the request completes
     * @see CompletionContextCallback
     * @deprecated replaced by {@link #subscribe(TopicSelector)}
     */
    @Deprecated
    <C> void subscribe(
        TopicSelector selector,
        C context,
        CompletionContextCallback<C> completionCallback);

    /**
     * Subscribe to a set of topics and notify a
     * {@link CompletionContextCallback} when the request completes.
     *
     * @param <C> the context type
     * @param selector to the topics to subscribe to
     * @param context to pass to the {@link CompletionContextCallback}
     * @param completionCallback callback to notify when the request completes
     * @throws IllegalArgumentException if the selector is invalid
     * @see CompletionContextCallback
     * @deprecated replaced by {@link #subscribe(String)}
     */
    @Deprecated
    <C> void subscribe(
        String selector,
        C context,
        CompletionContextCallback<C> completionCallback)
        throws IllegalArgumentException;

    /**
     * Unsubscribe and notify a {@link CompletionCallback} when the
     * request completes.
     *
     * @param selector to the topics to unsubscribe from
     * @param completionCallback callback to notify when the request completes
     * @see CompletionCallback
     * @deprecated replaced by {@link #unsubscribe(TopicSelector)}
     */
    @Deprecated
    void unsubscribe(
        TopicSelector selector,
        CompletionCallback completionCallback);

    /**
     * Unsubscribe and notify a {@link CompletionCallback} when the
     * request completes.
     *
     * @param selector to the topics to unsubscribe from
     * @param completionCallback callback to notify when the request completes
     * @throws IllegalArgumentException if the selector is invalid
     * @see CompletionCallback
     * @deprecated replaced by {@link #unsubscribe(String)}
     */
    @Deprecated
    void unsubscribe(
        String selector,
        CompletionCallback completionCallback)
        throws IllegalArgumentException;

    /**
     * Unsubscribe and notify a context callback when the request completes.
     *
     * @param <C> the context type
     * @param selector to the topics to unsubscribe from
     * @param context to pass to the completion callback
     * @param completionCallback callback to notify when the request completes
     * @see CompletionContextCallback
     * @deprecated replaced by {@link #unsubscribe(TopicSelector)}
     */
    @Deprecated
    <C> void unsubscribe(
        TopicSelector selector,
        C context,
        CompletionContextCallback<C> completionCallback);

    /**
     * Unsubscribe and notify a context callback when the request completes.
     *
     * @param <C> the context type
     * @param selector to the topics to unsubscribe from
     * @param context to pass to the completion callback
     * @param completionCallback callback to notify when the request completes
     * @throws IllegalArgumentException if the selector is invalid
     * @see CompletionContextCallback
     * @deprecated replaced by {@link #unsubscribe(String)}
     */
    @Deprecated
    <C> void unsubscribe(
        String selector,
        C context,
        CompletionContextCallback<C> completionCallback)
        throws IllegalArgumentException;

    /**
     * Return a new fetch request builder.
     *
     * @return the fetch request
     */
    FetchRequest<Void> fetchRequest();

    // ------------------
    // CALLBACK METHODS.
    // -----------------

    /**
     * Callback for completion of subscribe/unsubscribe operation.
     *
     * @deprecated replaced by {@link #subscribe(TopicSelector)} or {@link #unsubscribe(TopicSelector)}
     */
    @Deprecated
    public interface CompletionCallback extends Callback {

        /**
         * Invoked when the subscribe or unsubscribe operation has completed.
         */
        void onComplete();

        /**
         * Default implementation of CompletionCallback that logs all
         * notifications to a logger.
         */
        class Default extends Callback.Default implements CompletionCallback {

            /**
             * Logger keyed to this nested Default; onDiscard comes from Callback.Default.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(CompletionCallback.Default.class);

            /**
             * The same callback type serves both subscribe and unsubscribe, so the log line cannot
             * say which one completed.
             */
            @Override
            public void onComplete() {
                // Logged at debug level because completion is routine.
                LOG.debug("{} - Completed subscribe/unsubscribe", this);
            }
        }
    }

    /**
     * Context callback for completion of subscribe/unsubscribe operation.
     *
     * @see CompletionCallback
     * @deprecated replaced by {@link #subscribe(TopicSelector)} or {@link #unsubscribe(TopicSelector)}
     */
    @Deprecated
    public interface CompletionContextCallback<C> extends ContextCallback<C> {

        /**
         * Invoked when the subscribe or unsubscribe operation has completed.
         *
         * @param context the context
         */
        void onComplete(C context);

        /**
         * Default implementation of CompletionContextCallback that logs all
         * notifications to a logger.
         *
         * @see ContextCallback.Default
         */
        class Default<C> extends ContextCallback.Default<C>
            implements CompletionContextCallback<C> {

            /**
             * Logger keyed to this nested Default; discard handling comes from
             * ContextCallback.Default.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(CompletionContextCallback.Default.class);

            /**
             * The context is only logged, so a null context is allowed.
             */
            @Override
            public void onComplete(C context) {
                // The context identifies which of several outstanding requests completed.
                LOG.debug("{} - Completed subscribe/unsubscribe, context={}",
                    this, context);
            }
        }
    }

    // ----------------
    // Listeners
    // ----------------

    /**
     * Subscription stream callback interface.
     * <p>
     * Topic subscriptions and unsubscriptions are sent to this interface.
     */
    public interface SubscriberStream extends Stream {

        /**
         * Callback when a topic has been subscribed to.
         *
         * @param path              the topic path
         * @param topicSpecification the specification of the topic
         */
        void onSubscription(String path, TopicSpecification topicSpecification);

        /**
         * Callback when a topic has been unsubscribed from.
         *
         * @param path              the topic path
         * @param topicSpecification the specification of the topic
         * @param reason            the reason for the unsubscription
         */
        void onUnsubscription(
            String path,
            TopicSpecification topicSpecification,
            UnsubscribeReason reason);

        /**
         * Default implementation of {@link SubscriberStream} that logs all
         * notifications to a logger.
         */
        abstract class Default extends Stream.Default
            implements SubscriberStream {

            /**
             * Shared by the ValueStream.Default subclass, so value-stream subscription events log
             * under this class.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(SubscriberStream.Default.class);

            /**
             * Declared abstract even though both methods are implemented; the remaining Stream
             * methods come from Stream.Default.
             */
            @Override
            public void onSubscription(
                String topicPath,
                TopicSpecification topicSpecification) {
                // The full specification is logged, which can be verbose for topics with many
                // properties.
                LOG.debug("{} - Topic {} subscribed : {}",
                    this, topicPath, topicSpecification);
            }

            /**
             * The specification is ignored here; only the reason is logged.
             */
            @Override
            public void onUnsubscription(
                String topicPath,
                TopicSpecification topicSpecification,
                UnsubscribeReason reason) {
                // Callers rely on the reason to tell a requested unsubscribe from removal or
                // back-pressure.
                LOG.debug("{} - Topic {} unsubscribed : {}",
                    this, topicPath, reason);
            }
        }
    }

    /**
     * Value stream callback interface.
     *
     * @param <V> the value type.
     */
    public interface ValueStream<V> extends SubscriberStream {

        /**
         * Callback for topic value updates.
         *
         * @param path              the topic path
         * @param topicSpecification the specification of the topic
         * @param oldValue          the old value
         * @param newValue          the received value
         */
        void onValue(
            String path,
            TopicSpecification topicSpecification,
            V oldValue,
            V newValue);

        /**
         * Default implementation of {@link ValueStream} that logs all
         * notifications to a logger.
         */
        public static class Default<V> extends SubscriberStream.Default
            implements ValueStream<V> {

            /**
             * A separate logger from SubscriberStream.Default, so value events and subscription
             * events can be filtered independently.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(ValueStream.Default.class);

            /**
             * Both old and new values are passed; the old value may be null, for example on the
             * first value after subscribing.
             */
            @Override
            public void onValue(
                String path,
                TopicSpecification topicSpecification,
                V oldValue,
                V newValue) {
                // Values are formatted with toString at debug level, which may be costly for large
                // values when debug is on.
                LOG.debug("{} - Value received for topic {} : {} {}",
                    this, path, oldValue, newValue);
            }
        }
    }

    /**
     * Enumeration of the reasons for unsubscribe callbacks to a
     * stream.
     */
    public enum UnsubscribeReason {

        /**
         * Unsubscribed on user request.
         */
        REQUESTED,

        /**
         * Unsubscribed on control client request.
         */
        CONTROL,

        /**
         * Topic has been removed.
         */
        REMOVAL,

        /**
         * Topic unsubscribed due to authorization failure.
         */
        AUTHORIZATION,

        /**
         * Subscriptions have been refreshed.
         *
         * @see ValueStream#onUnsubscription(String, TopicSpecification, UnsubscribeReason)
         */
        SUBSCRIPTION_REFRESH,

        /**
         * There has been a stream change.
         *
         * @see ValueStream
         */
        STREAM_CHANGE,

        /**
         * Topic unsubscribed due to back-pressure.
         */
        BACK_PRESSURE,

        /**
         * Topic unsubscribed due to branch mapping changes.
         *
         * @see ValueStream#onUnsubscription(String, TopicSpecification, UnsubscribeReason)
         */
        BRANCH_MAPPINGS,

        /**
         * Unknown reason for unsubscribe from a stream.
         */
        UNKNOWN_UNSUBSCRIBE_REASON;
    }

    /**
     * Builder for requests to fetch topic content.
     *
     * @param <V> the value type
     */
    public interface FetchRequest<V> {

        /**
         * The set of all topic types.
         */
        Set<TopicType> ALL_TYPES = Collections.unmodifiableSet(
            EnumSet.of(
                TopicType.JSON,
                TopicType.BINARY,
                TopicType.RECORD_V2,
                TopicType.DOUBLE,
                TopicType.INT64,
                TopicType.STRING,
                TopicType.TIME_SERIES));

        /**
         * Set the start path (inclusive) of the results.
         *
         * @param path the path
         * @return The builder
         */
        FetchRequest<V> from(String path);

        /**
         * Set the start path (exclusive) of the results.
         *
         * @param path the path
         * @return The builder
         */
        FetchRequest<V> after(String path);

        /**
         * Set the end path (inclusive) of the results.
         *
         * @param path the path
         * @return The builder
         */
        FetchRequest<V> to(String path);

        /**
         * Set the end path (exclusive) of the results.
         *
         * @param path the path
         * @return The builder
         */
        FetchRequest<V> before(String path);

        /**
         * Set the types of the topics to return.
         *
         * @param types the topic types
         * @return The builder
         */
        FetchRequest<V> topicTypes(Set<TopicType> types);

        /**
         * Set to include the topic values in the returned result.
         *
         * @param type the value type
         * @param <T> the value type
         * @return The builder
         */
        <T> FetchRequest<T> withValues(Class<? extends T> type);

        /**
         * Set to include the topic properties in the returned result.
         *
         * @return The builder
         */
        FetchRequest<V> withProperties();

        /**
         * Set to include unpublished delayed topics.
         *
         * @return The builder
         */
        FetchRequest<V> withUnpublishedDelayedTopics();

        /**
         * Set to include the value sizes in the returned result.
         *
         * @return The builder
         */
        FetchRequest<V> withSizes();

        /**
         * Set the maximum number of topics to return from the beginning of the result.
         *
         * @param max the maximum number of topics
         * @return The builder
         */
        FetchRequest<V> first(int max);

        /**
         * Set the maximum number of topics to return from the end of the result.
         *
         * @param max the maximum number of topics
         * @return The builder
         */
        FetchRequest<V> last(int max);

        /**
         * Set the maximum size of the result.
         *
         * @param max the maximum result size
         * @return The builder
         */
        FetchRequest<V> maximumResultSize(int max);

        /**
         * Limit deep branches to the specified depth and maximum number of topics.
         *
         * @param depth the branch depth.
         * @param max the maximum number of topics
         * @return The builder
         */
        FetchRequest<V> limitDeepBranches(int depth, int max);

        /**
         * Execute the fetch request with the topic selector.
         *
         * @param selector the selector
         * @return a CompletableFuture with the fetch result
         */
        CompletableFuture<FetchResult<V>> fetch(TopicSelector selector);

        /**
         * Execute the fetch request with the topic selector.
         *
         * @param selector the selector
         * @return a CompletableFuture with the fetch result
         */
        CompletableFuture<FetchResult<V>> fetch(String selector);
    }

    /**
     * Interface for the result of a fetch request.
     *
     * @param <V> the value type
     */
    public interface FetchResult<V> {

        /**
         * Return the topics in the result.
         *
         * @return the list of topics
         */
        List<TopicResult<V>> results();

        /**
         * Return whether there are more results than were returned.
         *
         * @return whether there are more results
         */
        boolean hasMore();

        /**
         * Return the number of topics in the result.
         *
         * @return the number of topics
         */
        int size();

        /**
         * Indicate whether the result was empty.
         *
         * @return boolean is the result empty?
         */
        boolean isEmpty();

        /**
         * Type representing each topic returned from a fetch request.
         *
         * @param <V> the type of the value in the topic
         */
        public interface TopicResult<V> {

            /**
             * The path of the topic.
             *
             * @return the path
             */
            String path();

            /**
             * The type of the topic.
             *
             * @return the type
             */
            TopicType type();

            /**
             * The value of the topic.
             *
             * @return the value in the topic
             */
            V value();

            /**
             * The specification of the topic.
             *
             * @return the specification of the topic
             */
            TopicSpecification specification();

            /**
             * The size of the current value.
             *
             * @return the size of the value
             */
            int valueSize();

            /**
             * The number of values held by the topic.
             *
             * @return the number of values
             */
            int valueCount();

            /**
             * The total size of the values held by the topic.
             *
             * @return the total size of the values
             */
            long valueTotalSize();
        }
    }
}
