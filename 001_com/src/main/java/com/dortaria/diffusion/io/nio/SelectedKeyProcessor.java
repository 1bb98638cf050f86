package com.dortaria.diffusion.io.nio;

import java.nio.channels.Selector;

/**
 * Handles the keys selected by a selector.
 */
@FunctionalInterface
public interface SelectedKeyProcessor {

    /**
     * Handle the selected keys.
     *
     * @param selector the selector
     */
    void handleKeys(Selector selector);
}
