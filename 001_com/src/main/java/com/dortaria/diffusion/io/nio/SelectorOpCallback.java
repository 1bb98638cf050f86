package com.dortaria.diffusion.io.nio;

/**
 * Notified on the selector thread when the operation it waits for is ready.
 */
@FunctionalInterface
public interface SelectorOpCallback {

    /**
     * The operation is ready.
     */
    void notifyReady();
}
