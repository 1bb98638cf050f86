package com.dortaria.diffusion.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.dortaria.diffusion.time.SystemTime;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A cache that holds each value strongly for a retention time after it was last used, and weakly
 * after that: a value stays cached while it is used elsewhere.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
@ThreadSafe
public final class WeakValueCache<K, V> implements Cache<K, V> {

    private final long retentionMillis;

    /**
     * References whose values have been garbage collected are queued here so that their stale map
     * entries can be removed.
     */
    private final ReferenceQueue<V> collected = new ReferenceQueue<>();

    @GuardedBy("this")
    private final Map<K, ValueReference<K, V>> weakValues = new HashMap<>();

    /** Values used within the retention time, least recently used first. */
    @GuardedBy("this")
    private final LinkedHashMap<K, Retained<V>> strongValues = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Constructor.
     *
     * @param retentionMillis how long in milliseconds a value is held strongly after its last use
     */
    public WeakValueCache(long retentionMillis) {
        this.retentionMillis = retentionMillis;
    }

    @Override
    public synchronized V computeIfAbsent(K key, Function<? super K, ? extends V> compute) {
        // Cleared references are dropped on every call, so weakValues does not fill up with dead
        // entries.
        expungeCollected();
        final long now = SystemTime.currentTimeMillis();
        expireStrongValues(now);

        final ValueReference<K, V> reference = weakValues.get(key);
        V value = reference == null ? null : reference.get();
        if (value == null) {
            // compute runs while this cache's lock is held, so a slow compute blocks every other
            // caller.
            value = compute.apply(key);
            if (value == null) {
                // A null result is not cached, so the next call for the key computes again.
                return null;
            }
            weakValues.put(key, new ValueReference<>(key, value, collected));
        }
        // The map is access ordered, so this put moves the key to the end and renews its
        // retention, even when the value was already cached.
        strongValues.put(key, new Retained<>(value, now));
        return value;
    }

    @GuardedBy("this")
    private void expireStrongValues(long now) {
        final Iterator<Retained<V>> it = strongValues.values().iterator();
        while (it.hasNext()) {
            // For example, with retentionMillis 1000 and lastUsed 5000, the value stays strongly
            // held until now reaches 6000.
            if (now - it.next().lastUsed < retentionMillis) {
                // Access ordered, so later entries were used more recently
                return;
            }
            it.remove();
        }
    }

    @GuardedBy("this")
    private void expungeCollected() {
        for (;;) {
            @SuppressWarnings("unchecked")
            final ValueReference<K, V> reference = (ValueReference<K, V>) collected.poll();
            if (reference == null) {
                return;
            }
            // The two-argument remove deletes the entry only if it still holds this reference. A
            // newer reference stored for the same key is kept.
            weakValues.remove(reference.key, reference);
        }
    }

    @Override
    public synchronized String toString() {
        return "WeakValueCache [" + weakValues.size() + " values]";
    }

    /**
     * The key is kept so that a reference polled from the queue can find its own map entry.
     */
    private static final class ValueReference<K, V> extends WeakReference<V> {
        private final K key;

        ValueReference(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            this.key = key;
        }
    }

    private static final class Retained<V> {
        /**
         * The value is never read; holding it keeps the value strongly reachable for the retention
         * time.
         */
        private final V value;
        private final long lastUsed;

        Retained(V value, long lastUsed) {
            this.value = value;
            this.lastUsed = lastUsed;
        }
    }
}
