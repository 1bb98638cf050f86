package com.pridelia.gateway.cache;

import com.dortaria.diffusion.datatype.json.JSON;
import org.picocontainer.Startable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Utility class to register {@link NamedDiffusionValueCache}s through a shared {@link DiffusionValueCacheProvider}.
 *
 * <p>
 * Caches can only be registered after {@link #start()} has been called.
 */
@ThreadSafe
public final class DiffusionValueCache implements Startable {

    @GuardedBy("this")
    private static DiffusionValueCache instance;

    private final DiffusionValueCacheProvider diffusionValueCacheProvider;

    public DiffusionValueCache(DiffusionValueCacheProvider diffusionValueCacheProvider) {
        this.diffusionValueCacheProvider = diffusionValueCacheProvider;
    }

    /**
     * Only the first start creates the shared instance; later starts keep it, even when called on
     * another object with a different provider.
     */
    @Override
    public synchronized void start() {
        if (instance == null) {
            instance = new DiffusionValueCache(diffusionValueCacheProvider);
        }
    }

    /**
     * Clears the shared instance and removes the value streams registered for the caches.
     */
    @SuppressFBWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    @Override
    public synchronized void stop() {
        // Clearing the instance first makes later static registrations fail until start is called
        // again.
        instance = null;
        diffusionValueCacheProvider.close();
    }

    /**
     * Register a {@link NamedDiffusionValueCache} for the given cache name and topic selector.
     * <p>
     * The Diffusion topic's values are cached as {@link JSON}.
     *
     * @param cacheName The name of the cache. This cache name will be used by the Source/Topic service factories when
     * a specification needs to access a cache.
     * @param topicSelector The topic selector. A value stream with this topic selector will be registered to Diffusion.
     * Once registered, caches updates will be delivered to the cache via this value stream.
     * @return A completable future which will be completed when the registration of the cache is asynchronously
     * completed.
     * @throws IllegalArgumentException If either {@link String} parameters is either null or empty or if this cache
     * has already been registered but with a different value type.
     */
    public static CompletableFuture<NamedDiffusionValueCache<JSON>> registerIfAbsent(
        String cacheName, String topicSelector) {
        // Uses JSON as the value type, so a name already registered with another class throws
        // IllegalArgumentException.
        return registerIfAbsent(cacheName, topicSelector, JSON.class);
    }

    /**
     * Register a {@link NamedDiffusionValueCache} for the given cache name and topic selector.
     *
     * @param cacheName The name of the cache. This cache name will be used by the Source/Topic service factories when
     * a specification needs to access a cache.
     * @param topicSelector The topic selector. A value stream with this topic selector will be registered to Diffusion.
     * Once registered, caches updates will be delivered to the cache via this value stream.
     * @param clazz The {@link Class} of the type the Diffusion's topic value is expected to publish data.
     * @param <T> The generic type of the Diffusion's topic value.
     * @return A completable future which will be completed when the registration of the cache is asynchronously
     * completed.
     * @throws IllegalArgumentException If either {@link String} parameters is either null or empty or if this cache
     * has already been registered but with a different value type.
     */
    public static <T> CompletableFuture<NamedDiffusionValueCache<T>> registerIfAbsent(
        String cacheName, String topicSelector, Class<T> clazz) {

        // Throws NullPointerException if start has not been called or stop has run, because
        // instance is null then.
        return instance.diffusionValueCacheProvider.registerIfAbsent(cacheName, topicSelector, clazz);
    }
}
