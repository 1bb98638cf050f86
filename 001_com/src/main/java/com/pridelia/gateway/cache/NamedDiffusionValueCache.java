package com.pridelia.gateway.cache;

/**
 * Contains the Diffusion topic paths and their respective values.
 *
 * @param <T> The type of the topic path values
 */
public interface NamedDiffusionValueCache<T> {
    /**
     * Returns the cached value for the topic path, or null if none is held.
     */
    T getValue(String topicPath);
}
