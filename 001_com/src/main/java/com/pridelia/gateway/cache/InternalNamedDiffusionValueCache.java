package com.pridelia.gateway.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of {@link NamedDiffusionValueCache} where Diffusion topic values are cached against their
 * respective Diffusion topic path in memory. The cache elements are populated when Diffusion topic values are received
 * and removed when Diffusion topics are unsubscribed.
 */
@ThreadSafe
public final class InternalNamedDiffusionValueCache<T> implements NamedDiffusionValueCache<T> {

    private static final Logger LOG = LoggerFactory.getLogger(InternalNamedDiffusionValueCache.class);

    /**
     * A concurrent map lets the value stream write while other threads read without taking a lock;
     * it rejects null values, so put throws if the value is null.
     */
    private final Map<String, T> topicPathToValueMap = new ConcurrentHashMap<>();
    private final String cacheName;

    public InternalNamedDiffusionValueCache(String cacheName) {
        this.cacheName = cacheName;
    }

    /**
     * Get the value of the given Diffusion topic path
     */
    @Override
    public T getValue(String topicPath) {
        // Returns null for a path that is not cached.
        return topicPathToValueMap.get(topicPath);
    }

    /**
     * Add or replace the value of the given Diffusion topic path in the cache.
     *
     * Invoked while processing Diffusion topic updates using the respective value streams while subscribing for topic
     * updates using the given topic selector.
     */
    public void put(String topicPath, T value) {
        topicPathToValueMap.put(topicPath, value);
    }

    /**
     * Remove a given Diffusion topic path from the cache.
     *
     * Invoked while processing Diffusion topic updates using the respective value streams while unsubscribing from
     * topic updates.
     */
    public void remove(String topicPath) {
        topicPathToValueMap.remove(topicPath);
    }

    /**
     * Clear all the cached elements.
     *
     * Invoked when the value stream encounters an error or is closed.
     */
    synchronized void clear() {
        LOG.debug("Clearing cached entries for cacheName '{}'", cacheName);
        topicPathToValueMap.clear();
    }
}
