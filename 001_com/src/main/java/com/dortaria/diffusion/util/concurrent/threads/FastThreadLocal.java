package com.dortaria.diffusion.util.concurrent.threads;

import java.util.function.Supplier;

/**
 * A thread local variable with an initial value.
 *
 * @param <T> the value type
 */
public final class FastThreadLocal<T> {

    private final ThreadLocal<T> delegate;

    private FastThreadLocal(Supplier<? extends T> initial) {
        // Each thread's first get calls the supplier unless that thread called set first. A null
        // supplier throws NullPointerException.
        delegate = ThreadLocal.withInitial(initial);
    }

    /**
     * Create a thread local variable.
     *
     * @param initial supplies each thread's initial value
     * @param <T> the value type
     * @return the variable
     */
    public static <T> FastThreadLocal<T> withInitial(Supplier<? extends T> initial) {
        return new FastThreadLocal<>(initial);
    }

    /**
     * @return the calling thread's value
     */
    public T get() {
        return delegate.get();
    }

    /**
     * Replace the calling thread's value.
     *
     * @param value the new value
     */
    public void set(T value) {
        delegate.set(value);
    }
}
