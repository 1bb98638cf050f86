package com.dortaria.diffusion.io.nio;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import net.jcip.annotations.ThreadSafe;

/**
 * A selector per thread for short blocking waits, such as waiting for a socket to become
 * writable during a blocking write. The selector is kept for reuse once returned.
 */
@ThreadSafe
final class ThreadTemporarySelector {

    private static final ThreadLocal<Selector> SELECTORS = new ThreadLocal<>();

    private ThreadTemporarySelector() {
    }

    /**
     * @return the current thread's selector, opened if needed
     * @throws IOException if a selector cannot be opened
     */
    static Selector getSelector() throws IOException {
        Selector selector = SELECTORS.get();
        // A selector closed since it was stored is replaced rather than reused.
        if (selector == null || !selector.isOpen()) {
            selector = Selector.open();
        }
        // Taken out while in use, so a nested use opens its own
        SELECTORS.remove();
        return selector;
    }

    /**
     * Return a selector got from {@link #getSelector()}. Its cancelled keys are flushed so a
     * channel can be registered with it again.
     *
     * @param selector the selector
     */
    static void returnSelector(Selector selector) {
        try {
            // Flushes cancelled keys so a channel can register again. On failure the selector is
            // closed rather than kept.
            selector.selectNow();
        }
        catch (IOException e) {
            closeQuietly(selector);
            return;
        }
        // Keeps one selector per thread. If a nested use already returned one, or this one is
        // closed, this one is discarded.
        if (SELECTORS.get() == null && selector.isOpen()) {
            SELECTORS.set(selector);
        }
        else {
            closeQuietly(selector);
        }
    }

    private static void closeQuietly(Selector selector) {
        try {
            for (SelectionKey key : selector.keys()) {
                key.cancel();
            }
            selector.close();
        }
        catch (IOException e) {
            // Nothing more to do
        }
    }
}
