package com.dortaria.diffusion.multiplexer;

import net.jcip.annotations.ThreadSafe;

/**
 * The priority of the current thread when it queues events to a multiplexer. A multiplexer whose
 * queue is filling up makes {@link Priority#STANDARD STANDARD} callers wait earlier than others.
 */
@ThreadSafe
public final class MultiplexerCallerPriority {

    /**
     * Caller priorities.
     */
    public enum Priority {
        /**
         * The default priority.
         */
        STANDARD,
        /**
         * Callers that may use the whole capacity of the event queue.
         */
        HIGH
    }

    /**
     * The value is per thread: each thread starts at STANDARD and keeps any value set until it is
     * set again.
     */
    private static final ThreadLocal<Priority> PRIORITY = ThreadLocal.withInitial(() -> Priority.STANDARD);

    private MultiplexerCallerPriority() {
    }

    /**
     * @return the priority of the current thread
     */
    public static Priority get() {
        return PRIORITY.get();
    }

    /**
     * Set the priority of the current thread.
     *
     * @param priority the priority
     */
    public static void set(Priority priority) {
        // Affects only the calling thread, including a pooled thread's later tasks.
        PRIORITY.set(priority);
    }
}
