package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.InboundThreadOnly;

import java.util.function.Predicate;

/**
 * A cache of topic state.
 *
 */
@InboundThreadOnly
public interface TopicCacheEntry {

    /**
     * Get the topic path.
     *
     * @return Topic path.
     */
    String getTopicPath();

    /**
     * Notify initial streams of current subscription.
     *
     * @param initialStreamProxies The initial stream proxies.
     */
    void notifyInitialStreamsOfSubscription(
        ImmutableSet<StreamProxy> initialStreamProxies);

    /**
     * Notify fallback stream of current subscription.
     *
     * @param dataTypes The data types
     * @param fallbackStreamProxy The fallback stream proxy.
     */
    void notifyFallbackSubscription(
        DataTypes dataTypes,
        StreamProxy fallbackStreamProxy);

    /**
     * Notify streams of unsubscription.
     *
     * @param unsubscribeReason     The {@link Topics.UnsubscribeReason}
     * @param streamsToNotify       The streams to notify of unsubscription
     */
    void notifyStreamsOfUnsubscription(
        Topics.UnsubscribeReason unsubscribeReason,
        ImmutableSet<StreamProxy> streamsToNotify);

    /**
     * Handle topic value.
     *
     * @param dataTypes The data types
     * @param value The new value.
     * @param fallbackStreamProxies The streams to notify of the value
     */
    void handleValue(
        DataTypes dataTypes,
        IBytes value,
        ImmutableSet<StreamProxy> fallbackStreamProxies);

    /**
     * Handle topic delta.
     *
     * @param dataTypes The data types
     * @param data The data.
     * @param fallbackStreamProxies The streams to notify of the value
     */
    void handleDelta(
        DataTypes dataTypes,
        IBytes data,
        ImmutableSet<StreamProxy> fallbackStreamProxies);

    /**
     * Add a stream.
     *
     * @param dataTypes The supported data types.
     * @param streamProxy The stream proxy to add.
     * @param fallbackStreamProxies The current streams.
     * @param internStreamSets The stream set pool.
     */
    void addStream(
        DataTypes dataTypes,
        StreamProxy streamProxy,
        ImmutableSet<StreamProxy> fallbackStreamProxies,
        InternSet<ImmutableSet<StreamProxy>> internStreamSets);

    /**
     * Remove streams that match filter.
     *
     * @param dataTypes The supported data types.
     * @param filter The filter.
     * @param fallbackStreamProxies The current streams.
     * @param internStreamSets The stream set pool.
     */
    void removeStream(
        DataTypes dataTypes,
        Predicate<StreamProxy> filter,
        ImmutableSet<StreamProxy> fallbackStreamProxies,
        InternSet<ImmutableSet<StreamProxy>> internStreamSets);
}
