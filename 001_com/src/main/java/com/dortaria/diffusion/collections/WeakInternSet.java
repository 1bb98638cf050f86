/*
 * Interns values so that equal values share one instance; the map holds keys weakly and values
 * through weak references, so interned values can still be collected, and the instance lock guards
 * each lookup and insert.
 */
package com.dortaria.diffusion.collections;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Simple thread-safe weak intern set.
 *
 * @param <E> the type.
 */
@ThreadSafe
public class WeakInternSet<E> implements InternSet<E> {

    private final Map<E, WeakReference<E>> set;

    /**
     * Constructor.
     */
    public WeakInternSet() {
        this(1024, 0.75f);
    }

    /**
     * Constructor.
     *
     * @param initialCapacity for the set.
     * @param loadFactor for the set.
     */
    public WeakInternSet(int initialCapacity, float loadFactor) {
        set = new WeakHashMap<>(initialCapacity, loadFactor);
    }

    @Override
    public synchronized E intern(E e) {
        if (e == null) {
            return null;
        }

        // An entry can outlive its collected referent, so a cleared reference falls through and is
        // replaced.
        final Reference<E> reference = set.get(e);
        if (reference != null) {
            final E existing = reference.get();
            if (existing != null) {
                return existing;
            }
        }

        // A strong value referring to its own key would keep the entry alive forever.
        set.put(e, new WeakReference<E>(e));
        return e;
    }
}
