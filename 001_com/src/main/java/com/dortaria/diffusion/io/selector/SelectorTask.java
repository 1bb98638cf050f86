package com.dortaria.diffusion.io.selector;

import java.nio.channels.Selector;

/**
 * A task run on a selector thread.
 */
@FunctionalInterface
public interface SelectorTask {

    /**
     * Run the task.
     *
     * @param selector the selector of the thread
     */
    void run(Selector selector);
}
