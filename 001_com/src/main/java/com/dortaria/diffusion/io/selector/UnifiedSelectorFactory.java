package com.dortaria.diffusion.io.selector;

import com.dortaria.diffusion.io.nio.UnifiedSelector;

/**
 * Creates {@link UnifiedSelector}s.
 */
public interface UnifiedSelectorFactory {

    /**
     * @param name the name of the selector thread
     * @return a new selector, not yet started
     */
    UnifiedSelector createUnifiedSelector(String name);
}
