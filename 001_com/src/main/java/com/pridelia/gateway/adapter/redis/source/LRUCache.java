package com.pridelia.gateway.adapter.redis.source;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Map bounded to a maximum size, which evicts its least recently used entry when a put would
 * exceed that size.
 *
 * @param <K> The key type
 * @param <V> The value type
 */
@NotThreadSafe
final class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int maxSize;

    /**
     * @param maxSize the maximum number of entries held
     */
    LRUCache(final int maxSize) {
        // Access order, so the eldest entry is the least recently used one.
        super(16, 0.75f, true);
        // In access order, get() also moves the entry it reads, so even lookups change the map and
        // need external locking.
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        // Called after each put. A true result drops the least recently used entry. For example,
        // with maxSize 2, a third distinct put evicts the entry not read for longest. With maxSize
        // 0, every put leaves the map empty.
        return size() > maxSize;
    }
}
