/*
 * Keeps one subscribed topic's path, specification and attached stream proxies, and delivers
 * subscription, value, delta, error and unsubscription events to them. While no proxy is attached,
 * the entry is in fallback mode: each call uses the fallback set passed in by the caller, skipping
 * value streams that the subclass finds incompatible. Subclasses decide that compatibility,
 * convert bytes for value streams and supply the cached current value. Adding or removing streams
 * swaps in a new interned set and moves events between attached and fallback streams.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.InboundThreadOnly;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The proxies field is reassigned with no locking, so every method must run on the inbound thread.
 */
@InboundThreadOnly
abstract class TopicCacheEntryImpl implements TopicCacheEntry {
    private final String path;
    private final TopicSpecification specification;
    /**
     * The set is never changed in place; add and remove store a new interned set, and an empty set
     * means fallback mode.
     */
    private ImmutableSet<StreamProxy> proxies;

    TopicCacheEntryImpl(
            String path,
            TopicSpecification specification,
            ImmutableSet<StreamProxy> proxies) {
        this.path = path;
        this.specification = specification;
        this.proxies = proxies;
    }

    @Override
    public final String getTopicPath() {
        return path;
    }

    /**
     * Unlike notifySubscription, no current value is replayed here; only onSubscription is sent.
     */
    @Override
    public final void notifyInitialStreamsOfSubscription(ImmutableSet<StreamProxy> fallbackProxies) {
        invokeStreams(
                fallbackProxies,
                streamProxy -> streamProxy.onSubscription(path, specification));
    }

    /**
     * Runs when a fallback stream is registered; it matters only to an entry that has no attached
     * stream, and only if the stream suits this topic.
     */
    @Override
    public final void notifyFallbackSubscription(DataTypes dataTypes, StreamProxy streamProxy) {
        if (useFallbackStreams() && isCompatibleStream(streamProxy)) {
            notifySubscription(dataTypes, streamProxy);
        }
    }

    /**
     * A value stream that joins later gets the cached value at once, with a null old value; a
     * topic stream gets the subscription only.
     */
    private void notifySubscription(DataTypes dataTypes, StreamProxy streamProxy) {
        streamProxy.onSubscription(path, specification);

        IBytes currentValue = currentValue();
        if (currentValue != null && streamProxy instanceof ValueStreamProxy) {
            valueStreamOnValue(dataTypes, (ValueStreamProxy) streamProxy, path, specification, null, currentValue);
        }
    }

    @Override
    public final void notifyStreamsOfUnsubscription(
            Topics.UnsubscribeReason reason,
            ImmutableSet<StreamProxy> fallbackProxies) {
        invokeStreams(
                fallbackProxies,
                streamProxy -> streamProxy.onUnsubscription(path, specification, reason));
    }

    /**
     * One call notifies either the attached streams or the compatible fallback streams, never
     * both. Attached streams are not checked again, because addStream checked them before
     * attaching.
     */
    private void invokeStreams(
            ImmutableSet<StreamProxy> fallbackProxies,
            Consumer<StreamProxy> streamProxyConsumer) {
        if (useFallbackStreams()) {
            invokeCompatibleFallbackStreams(fallbackProxies, streamProxyConsumer);
            return;
        }
        for (final StreamProxy streamProxy : proxies) {
            streamProxyConsumer.accept(streamProxy);
        }
    }

    private void invokeCompatibleFallbackStreams(
            ImmutableSet<StreamProxy> fallbackProxies,
            Consumer<StreamProxy> streamProxyConsumer) {
        for (final StreamProxy streamProxy : fallbackProxies) {
            if (isCompatibleStream(streamProxy)) {
                streamProxyConsumer.accept(streamProxy);
            }
        }
    }

    /**
     * Topic streams accept any topic; only value streams are checked by the subclass.
     */
    private boolean isCompatibleStream(StreamProxy streamProxy) {
        if (streamProxy instanceof ValueStreamProxy) {
            return isCompatibleStream((ValueStreamProxy) streamProxy, specification);
        }

        return true;
    }

    /**
     * An incompatible value stream is neither attached nor notified as a fallback.
     */
    protected abstract <V> boolean isCompatibleStream(
            ValueStreamProxy<V> streamProxy,
            TopicSpecification specification);

    /**
     * Value streams get old and new bytes converted by the subclass; any other proxy is cast to
     * TopicStreamProxy and gets only the raw new bytes.
     */
    protected final void notifyValue(
            DataTypes dataTypes,
            IBytes oldValue, IBytes newValue,
            ImmutableSet<StreamProxy> fallbackProxies) {
        invokeStreams(
                fallbackProxies,
                streamProxy -> {
                    if (streamProxy instanceof ValueStreamProxy) {
                        final ValueStreamProxy<?> valueStreamProxy = (ValueStreamProxy) streamProxy;
                        valueStreamOnValue(dataTypes, valueStreamProxy, path, specification, oldValue, newValue);
                    } else {
                        ((TopicStreamProxy) streamProxy).onValue(path, specification, newValue);
                    }
                });
    }

    /**
     * @param dataType      the data type
     * @param streamProxy   the stream proxy
     * @param topicPath     the topic path
     * @param specification the topic specification
     * @param oldValue      the old value
     * @param newValue      the new value
     */
    protected abstract <V> void valueStreamOnValue(
            DataTypes dataType,
            ValueStreamProxy<V> streamProxy,
            String topicPath,
            TopicSpecification specification,
            IBytes oldValue,
            IBytes newValue);

    /**
     * Value streams get the parsed delta with old and new values, while each topic stream gets its
     * own fresh copy of the raw delta bytes, made once per stream.
     */
    protected final void notifyDelta(
            DataTypes dataTypes,
            IBytes data,
            BinaryDelta delta,
            IBytes oldValue, IBytes newValue,
            ImmutableSet<StreamProxy> fallbackProxies) {
        invokeStreams(
                fallbackProxies,
                streamProxy -> {
                    if (streamProxy instanceof ValueStreamProxy) {
                        final ValueStreamProxy<?> valueStreamProxy = (ValueStreamProxy) streamProxy;
                        valueStreamOnDelta(
                                dataTypes, valueStreamProxy, path, specification,
                                delta, oldValue, newValue);
                    } else {
                        // copy the data
                        final IBytes copy = IBytes.toIBytes(data.toByteArray());
                        ((TopicStreamProxy) streamProxy).onDelta(path, specification, copy);
                    }
                });
    }

    protected final void notifyError(ImmutableSet<StreamProxy> fallbackProxies, ErrorReason reason) {
        invokeStreams(
                fallbackProxies,
                streamProxy -> streamProxy.onError(reason));
    }

    /**
     * @param dataTypes     the data types
     * @param streamProxy   the stream proxy
     * @param topicPath     the topic path
     * @param specification the topic specification
     * @param delta         the delta
     * @param oldValue      the old value
     * @param newValue      the new value
     */
    protected abstract <V> void valueStreamOnDelta(
            DataTypes dataTypes,
            ValueStreamProxy<V> streamProxy,
            String topicPath,
            TopicSpecification specification,
            BinaryDelta delta,
            IBytes oldValue, IBytes newValue);

    /**
     * For example, after the last attached stream is removed, proxies is empty and every event
     * goes to the fallback set.
     */
    private boolean useFallbackStreams() {
        return proxies.isEmpty();
    }

    /**
     * A compatible stream added while in fallback mode takes over: each compatible fallback stream
     * first gets an unsubscription with STREAM_CHANGE, then the new stream is attached.
     */
    @Override
    public final void addStream(
            DataTypes dataTypes,
            StreamProxy streamProxy,
            ImmutableSet<StreamProxy> fallbackProxies,
            InternSet<ImmutableSet<StreamProxy>> internedStreamProxies) {
        if (!isCompatibleStream(streamProxy)) {
            return;
        }
        if (useFallbackStreams()) {
            invokeCompatibleFallbackStreams(
                    fallbackProxies,
                    streamProxyToClose -> streamProxyToClose.onUnsubscription(
                            path, specification, Topics.UnsubscribeReason.STREAM_CHANGE));
        }

        // An unchanged set means the stream is already attached, so it is neither interned again
        // nor notified twice.
        final ImmutableSet<StreamProxy> updatedProxies = proxies.with(streamProxy);
        if (proxies != updatedProxies) {
            // Interning lets entries with equal stream sets share one instance.
            proxies = internedStreamProxies.intern(updatedProxies);

            // The new stream gets onSubscription and, if it is a value stream, the cached value.
            notifySubscription(dataTypes, streamProxy);
        }
    }

    @Override
    public final void removeStream(
            DataTypes dataTypes,
            Predicate<StreamProxy> pred,
            ImmutableSet<StreamProxy> fallbackProxies,
            InternSet<ImmutableSet<StreamProxy>> internedStreamProxies) {
        // Every proxy matching the predicate is removed. Nothing happens while the entry
        // is already in fallback mode.
        if (!useFallbackStreams()) {
            // Removing only some of the matching streams leaves the entry attached, with no new
            // notifications.
            proxies = internedStreamProxies.intern(proxies.without(pred));

            // When the last attached stream goes, the compatible fallback streams receive a
            // subscription and the cached value, which reverses the handover in addStream.
            if (proxies.isEmpty()) {
                invokeCompatibleFallbackStreams(
                        fallbackProxies,
                        streamProxy -> notifySubscription(dataTypes, streamProxy));
            }
        }
    }

    /**
     * A null result means there is no value to replay to a stream that subscribes late.
     */
    protected abstract IBytes currentValue();

    @Override
    public final String toString() {
        // For example, two attached streams on topic a/b give "a/b <specification> -> 2
        // stream(s)".
        final StringBuilder builder = new StringBuilder(128);
        builder.append(path).append(' ').append(specification).append(" -> ").append(proxies.size()).append(" stream(s)");
        return builder.toString();
    }
}
