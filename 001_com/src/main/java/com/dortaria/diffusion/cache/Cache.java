package com.dortaria.diffusion.cache;

import java.util.function.Function;

/**
 * A cache of values computed from keys.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public interface Cache<K, V> {

    /**
     * Get the cached value for a key, computing and caching it if absent.
     *
     * @param key the key
     * @param compute computes the value of a key
     * @return the value
     */
    V computeIfAbsent(K key, Function<? super K, ? extends V> compute);
}
