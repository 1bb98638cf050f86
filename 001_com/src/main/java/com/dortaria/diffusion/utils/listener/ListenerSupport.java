package com.dortaria.diffusion.utils.listener;

import java.util.function.Consumer;

/**
 * A set of listeners.
 *
 * @param <L> the listener type
 */
public interface ListenerSupport<L> {

    /**
     * Add a listener.
     *
     * @param listener the listener
     */
    void add(L listener);

    /**
     * Call each listener.
     *
     * @param action applied to each listener in the order they were added
     */
    void apply(Consumer<? super L> action);
}
