package com.pridelia.gateway.util;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implement self-cleaning maps (i.e. when the added entries exceed the threshold
 * entries will start to get removed)
 *
 * NOTE: 'accessOrder' needs to be enabled for this implementation to work
 *
 * @param <K> The key type
 * @param <V> The value type
 */
@NotThreadSafe
public final class SelfCleaningMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 7489613223424199452L;
    static final String CACHE_MAX_SIZE_SYS_PROP = "gateway.cache.max.size";
    private static final int DEFAULT_CAPACITY = 16;
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    // Max size can be controlled via system property
    private final float maxCapacity = Integer.getInteger(CACHE_MAX_SIZE_SYS_PROP, 1000);

    /**
     * Create a SelfCleaningMap with a default initial capacity and default load factor
     */
    public SelfCleaningMap() {
        // access order is true, so inserted elements are in the order they were accessed.
        this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Create a SelfCleaningMap with a given capacity and load factor
     *
     * @param initialCapacity cannot be 0
     * @param loadFactor must be greater than 0
     */
    public SelfCleaningMap(int initialCapacity, float loadFactor) {
        // access order is true, so inserted elements are in the order they were accessed.
        super(initialCapacity, loadFactor, true);
    }

    /**
     * LinkedHashMap calls this after each insertion. Because access order is on, the eldest entry
     * is the one that was used least recently.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // At most one entry is evicted per put, so the size settles at maxCapacity; with 1000, the
        // 1001st put removes the least recently used entry.
        return size() > maxCapacity;
    }
}
