package com.pridelia.gateway.cache;

import java.util.concurrent.CompletableFuture;

/**
 * Interface to register caches and maintain the registered cache data in memory.
 */
public interface DiffusionValueCacheProvider {

    /**
     * Register a {@link NamedDiffusionValueCache} for the given cache name and topic selector. The given class
     * indicates the type of the values that we can expect for the Diffusion topics which match the topic selector.
     *
     * @param cacheName The name of the cache. This cache name will be used by the Source/Topic service factories when
     * a specification needs to access a cache.
     * @param topicSelector The topic selector. A value stream with this topic selector will be registered to Diffusion.
     * Once registered, caches updates will be delivered to the cache via this value stream.
     * @param clazz The type of the values that can be expected for Diffusion topics matching the given selector
     * @param <T> Type of values that can be expected for Diffusion topics matching the given selector
     * @return A completable future which will be completed when the registration of the cache is asynchronously
     * completed.
     * @throws IllegalArgumentException If either {@link String} parameters are either null or empty or if this cache
     * has already been registered but with a different value type.
     */
    <T> CompletableFuture<NamedDiffusionValueCache<T>> registerIfAbsent(
        String cacheName, String topicSelector, Class<T> clazz);

    /**
     * Subscribe the value streams for all the Diffusion topics for registered caches.
     *
     * @return A completable future to indicate the status of the asynchronous operation to subscribe Diffusion topics
     * using the value streams for caches registered. It completes exceptionally with a
     * {@link DiffusionValueCacheException} if a subscription fails.
     */
    CompletableFuture<?> subscribeDiffusionTopicsForCache();

    /**
     * Remove value streams for all the caches registered.
     */
    void close();

    /**
     * Clear the cached entries for the provided cache name including the value stream registered for this cache.
     */
    void clearDiffusionValueCache(String cacheName);
}
