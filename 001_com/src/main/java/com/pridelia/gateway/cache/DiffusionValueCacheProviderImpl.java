/*
 * Keeps one record per cache name, holding the cache, its selector, its value type and, once
 * subscribed, its stream; it uses the Diffusion client to subscribe one stream per cache.
 * registerIfAbsent checks its input, returns the existing cache while its stream is live, and
 * otherwise subscribes; a new record enters the map only after the subscription succeeds. Streams
 * that close or fail call clearDiffusionValueCache, which empties the cache and nulls its stream.
 * subscribeDiffusionTopicsForCache then resubscribes those cleared records and leaves live ones
 * alone.
 */
package com.pridelia.gateway.cache;

import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.util.Util;
import com.dortaria.diffusion.client.features.Topics;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation to register caches, subscribe Diffusion topics for registered caches and storing Diffusion topic
 * updates to the corresponding cache for the value.
 */
@ThreadSafe
public final class DiffusionValueCacheProviderImpl implements DiffusionValueCacheProvider {

    private static final Logger LOG = LoggerFactory.getLogger(DiffusionValueCacheProviderImpl.class);
    /**
     * Every access holds this instance's lock, including the subscription callback, which takes it
     * explicitly.
     */
    private final Map<String, CacheDetails<?>> cacheNameToCacheDetailsMap = new HashMap<>();
    private final DiffusionClient diffusionClient;

    public DiffusionValueCacheProviderImpl(DiffusionClient diffusionClient) {
        this.diffusionClient = diffusionClient;
    }

    @Override
    public synchronized <T> CompletableFuture<NamedDiffusionValueCache<T>> registerIfAbsent(
        String cacheName, String topicSelector, Class<T> clazz) {

        if (Util.isBlank(cacheName)) {
            throw new IllegalArgumentException("Cache name cannot be null or empty");
        }

        if (Util.isBlank(topicSelector)) {
            throw new IllegalArgumentException("Topic selector cannot be null or empty");
        }

        // Unchecked cast; a mismatched value type is caught below by comparing Class objects, not
        // by this cast.
        CacheDetails<T> cacheDetails = (CacheDetails<T>) cacheNameToCacheDetailsMap.get(cacheName);

        if (cacheDetails != null) { // cache already exists for given cache name
            LOG.debug("Cache already exists for cacheName {}", cacheName);
            Class<T> registeredClazz = cacheDetails.getClazz();

            // Classes compare by identity, so registering 'prices' for JSON and then for String
            // throws, while repeating JSON reuses the record.
            if (clazz != registeredClazz) {
                throw new IllegalArgumentException("Diffusion value cache with name '" + cacheName +
                    "' is already registered for topics of type '" + registeredClazz.getSimpleName() + "'");
            }

            // A null stream means the record was cleared after a close or error, so control falls
            // through and subscribes again into the same cache object.
            if (cacheDetails.getValueStream() != null) {
                return CompletableFuture.completedFuture(cacheDetails.getInternalNamedDiffusionValueCache());
            }
        }
        return registerCache(cacheName, topicSelector, clazz);
    }

    @Override
    public synchronized CompletableFuture<?> subscribeDiffusionTopicsForCache() {
        // Runs registerIfAbsent on every record, where live records give already completed futures
        // and cleared ones resubscribe; the nested synchronized call works because Java locks are
        // reentrant. allOf completes exceptionally if any subscription fails, and the debug log
        // runs in either case.
        return CompletableFuture.allOf(cacheNameToCacheDetailsMap.entrySet().stream()
            .map(entry -> registerIfAbsent(entry.getKey(), entry.getValue().getTopicSelector(),
                entry.getValue().getClazz()))
            .toArray(CompletableFuture[]::new))
            .whenComplete((result, ex) -> LOG.debug("Completed subscription of Diffusion topics for registered caches"));
    }

    @Override
    public synchronized void close() {
        // Only detaches the streams from the client; the records and their cached values stay in
        // the map.
        cacheNameToCacheDetailsMap.values().stream()
            .map(CacheDetails::getValueStream)
            .filter(Objects::nonNull)
            .forEach(diffusionClient::removeValueStream);
    }

    @Override
    public synchronized void clearDiffusionValueCache(String cacheName) {
        // cacheName must be registered; otherwise get returns null and this call throws
        // NullPointerException.
        cacheNameToCacheDetailsMap.get(cacheName).clear();
    }

    private <T> CompletableFuture<NamedDiffusionValueCache<T>> registerCache(
        String cacheName, String topicSelector, Class<T> clazz) {

        // Reuses an existing record so that callers holding the cache from an earlier registration
        // see it refilled; the default record is built on every call but is kept only for a new
        // name.
        CacheDetails<T> cacheDetails = (CacheDetails<T>) cacheNameToCacheDetailsMap.getOrDefault(
            cacheName, new CacheDetails<>(new InternalNamedDiffusionValueCache<>(cacheName),
                topicSelector, clazz));

        // A fresh stream is made for each attempt and given this provider, so a close or error can
        // clear the record by name.
        Topics.ValueStream<T> cacheValueStream = new DiffusionCacheValueStream<>(this,
            cacheDetails.getInternalNamedDiffusionValueCache(), topicSelector, cacheName);

        // Throwing inside handle completes the returned future exceptionally, with the
        // DiffusionValueCacheException wrapped in a CompletionException; in that case a new name
        // is never added to the map.
        return diffusionClient.subscribe(topicSelector, cacheValueStream, clazz).handle((result, ex) -> {
            if (ex != null) {
                throw new DiffusionValueCacheException(
                    "Diffusion topic subscription failed for cache " + cacheName, ex);
            }

            LOG.debug("Subscribed to Diffusion topic selector '{}' for cache name '{}'", topicSelector, cacheName);
            cacheDetails.setValueStream(cacheValueStream);
            // The callback may run on another thread after registerIfAbsent has released the lock,
            // so the map update takes the lock again; putIfAbsent keeps an existing record, which
            // is the same object when it was reused.
            synchronized (this) {
                cacheNameToCacheDetailsMap.putIfAbsent(cacheName, cacheDetails);
            }

            return cacheDetails.getInternalNamedDiffusionValueCache();
        });
    }

    synchronized Topics.ValueStream<?> getValueStream(String cacheName) {
        // Same precondition as clearDiffusionValueCache: an unregistered name throws
        // NullPointerException.
        return cacheNameToCacheDetailsMap.get(cacheName).getValueStream();
    }

    @ThreadSafe
    private static final class CacheDetails<T> {
        private final InternalNamedDiffusionValueCache<T> internalNamedDiffusionValueCache;
        private final String topicSelector;
        private final Class<T> clazz;

        /**
         * Null until a subscription succeeds and again after clear; registerIfAbsent treats null
         * as needing a new subscription.
         */
        @GuardedBy("this")
        private Topics.ValueStream<T> valueStream;

        private CacheDetails(
            InternalNamedDiffusionValueCache<T> internalNamedDiffusionValueCache,
            String topicSelector,
            Class<T> clazz) {
            this.internalNamedDiffusionValueCache = internalNamedDiffusionValueCache;
            this.topicSelector = topicSelector;
            this.clazz = clazz;
        }

        synchronized void setValueStream(Topics.ValueStream<T> valueStream) {
            this.valueStream = valueStream;
        }

        synchronized Topics.ValueStream<T> getValueStream() {
            return valueStream;
        }

        InternalNamedDiffusionValueCache<T> getInternalNamedDiffusionValueCache() {
            return internalNamedDiffusionValueCache;
        }

        String getTopicSelector() {
            return topicSelector;
        }

        Class<T> getClazz() {
            return clazz;
        }

        /**
         * Both steps run under the record's lock, so getValueStream cannot return the old stream
         * while the clearing is in progress.
         */
        synchronized void clear() {
            internalNamedDiffusionValueCache.clear();
            valueStream = null;
        }
    }
}
