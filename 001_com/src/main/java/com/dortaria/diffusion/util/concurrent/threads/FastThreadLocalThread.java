package com.dortaria.diffusion.util.concurrent.threads;

/**
 * A thread created for internal work, such as a multiplexer, selector or inbound thread.
 * Blocking such a thread on a {@link WaitProtectedCompletableFuture} is refused.
 */
public class FastThreadLocalThread extends Thread {

    /**
     * Constructor.
     *
     * @param target the work of the thread
     * @param name the thread name
     */
    public FastThreadLocalThread(Runnable target, String name) {
        // Only the type matters: WaitProtectedCompletableFuture refuses blocking waits on this
        // class and its subclasses.
        super(target, name);
    }
}
