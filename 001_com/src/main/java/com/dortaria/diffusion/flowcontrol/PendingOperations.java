package com.dortaria.diffusion.flowcontrol;

/**
 * A count of operations queued but not yet handled.
 */
public interface PendingOperations {

    /**
     * Count an operation queued.
     */
    void increment();

    /**
     * Count an operation handled.
     */
    void decrement();

    /**
     * @return the number of operations pending
     */
    int get();
}
