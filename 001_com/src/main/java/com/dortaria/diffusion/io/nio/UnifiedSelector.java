package com.dortaria.diffusion.io.nio;

/**
 * A thread running a selector and the {@link SelectorOperations} requested of it.
 */
public interface UnifiedSelector extends SelectorOperations {

    /**
     * Start the selector thread.
     */
    void start();

    /**
     * Stop the selector thread.
     *
     * @param timeout the time to wait for it to stop, in milliseconds
     */
    void stop(long timeout);

    /**
     * @return true if running
     */
    boolean isRunning();
}
