/*
 * Receives Diffusion topic events for one cache's topic selector and mirrors them into that cache.
 * Each value update overwrites the entry for its path, and unsubscribing a topic drops its entry.
 * When the stream closes or fails, it asks the shared provider to clear the whole named cache.
 * That also resets the provider's record of the stream, so a later registration subscribes again.
 */
package com.pridelia.gateway.cache;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Topics.ValueStream} to process for updates on topics for a given selector. Stores the updated value of the
 * subscribed topic in the cache.
 * @param <T> The type of the topics in the cache.
 */
@ThreadSafe
final class DiffusionCacheValueStream<T> implements Topics.ValueStream<T> {

    private static final Logger LOG = LoggerFactory.getLogger(DiffusionCacheValueStream.class);

    /**
     * Used on close or error to clear by name through the provider, so the provider's record loses
     * this stream as well as the cached values.
     */
    private final DiffusionValueCacheProvider diffusionValueCacheProvider;
    private final InternalNamedDiffusionValueCache<T> internalNamedDiffusionValueCache;
    private final String topicSelector;
    private final String cacheName;

    DiffusionCacheValueStream(
        DiffusionValueCacheProvider diffusionValueCacheProvider,
        InternalNamedDiffusionValueCache<T> internalNamedDiffusionValueCache,
        String topicSelector,
        String cacheName) {
        this.diffusionValueCacheProvider = diffusionValueCacheProvider;
        this.internalNamedDiffusionValueCache = internalNamedDiffusionValueCache;
        this.topicSelector = topicSelector;
        this.cacheName = cacheName;
    }

    @Override
    public void onValue(String topicPath, TopicSpecification topicSpecification, T oldValue, T newValue) {
        // Stores newValue under the path, replacing any earlier entry, so the cache holds the
        // latest value per topic.
        internalNamedDiffusionValueCache.put(topicPath, newValue);
    }

    @Override
    public void onSubscription(String topicPath, TopicSpecification topicSpecification) {
        LOG.info("Topic '{}' is being cached in '{}'", topicPath, cacheName);
    }

    @Override
    public void onUnsubscription(String topicPath, TopicSpecification topicSpecification,
        Topics.UnsubscribeReason unsubscribeReason) {
        // After removal, getValue returns null for a topic that is no longer subscribed.
        internalNamedDiffusionValueCache.remove(topicPath);
        LOG.info("Topic '{}' is no longer being cached in '{}', Reason={}", topicPath, cacheName, unsubscribeReason);
    }

    @Override
    public void onClose() {
        LOG.info("Cache '{}' storing updates from the topic selector '{}' is closed", cacheName, topicSelector);
        // Empties the cache and nulls the stored stream, so the next registerIfAbsent or
        // subscribeDiffusionTopicsForCache for this name subscribes afresh.
        diffusionValueCacheProvider.clearDiffusionValueCache(cacheName);
    }

    @Override
    public void onError(ErrorReason errorReason) {
        // Clears before logging, so the warning is written only after the stale values are gone.
        diffusionValueCacheProvider.clearDiffusionValueCache(cacheName);
        LOG.warn("Diffusion topic subscriptions failed for cache '{}' due to '{}'. Hence removed associated cached data",
            cacheName,
            errorReason);
    }
}
