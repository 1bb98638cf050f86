package com.dortaria.diffusion.multiplexer;

import net.jcip.annotations.ThreadSafe;

/**
 * A multiplexer: a single thread that runs {@link MultiplexerEvent events} against its
 * {@link MultiplexerState state} and processes the clients registered with it.
 */
@ThreadSafe
public interface Multiplexer {

    /**
     * Queue an event to be handled on the multiplexer thread. If called on the multiplexer thread
     * the event is handled at once; if the multiplexer has stopped the event is cancelled.
     *
     * @param event the event
     */
    void enqueueEvent(MultiplexerEvent<?> event);

    /**
     * Run a task outside the multiplexer thread: directly if the caller is not the multiplexer
     * thread, otherwise on a background thread.
     *
     * @param runnable the task
     */
    void dispatchInNonMultiplexerThread(Runnable runnable);
}
