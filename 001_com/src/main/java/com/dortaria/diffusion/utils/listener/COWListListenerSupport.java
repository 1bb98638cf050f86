package com.dortaria.diffusion.utils.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link ListenerSupport} held in a copy-on-write list. An exception thrown by one listener is
 * logged and does not stop the others being called.
 *
 * @param <L> the listener type
 */
@ThreadSafe
public final class COWListListenerSupport<L> implements ListenerSupport<L> {

    private static final Logger LOG = LoggerFactory.getLogger(COWListListenerSupport.class);

    private final List<L> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void add(L listener) {
        listeners.add(listener);
    }

    @Override
    public void apply(Consumer<? super L> action) {
        // Iteration runs over a snapshot of the list. A listener added during this call is not
        // called until the next call, and one added twice is called twice.
        for (L listener : listeners) {
            try {
                action.accept(listener);
            }
            catch (RuntimeException e) {
                LOG.warn("Listener {} failed", listener, e);
            }
        }
    }
}
