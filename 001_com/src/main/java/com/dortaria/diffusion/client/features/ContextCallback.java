package com.dortaria.diffusion.client.features;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base callback interface for callbacks that take a context object.
 *
 * @param <C> the context type
 * @deprecated callback interfaces are deprecated
 */
@Deprecated
public interface ContextCallback<C> {

    /**
     * Callback notification to indicate that a callback has been discarded.
     *
     * @param context the context object supplied with the operation
     */
    void onDiscard(C context);

    /**
     * Default implementation of {@link ContextCallback} that logs all
     * notifications to a logger.
     *
     * @param <C> the context type
     */
    abstract class Default<C> implements ContextCallback<C> {

        /**
         * One logger shared by all subclasses.
         */
        private static final Logger LOG = LoggerFactory.getLogger(Default.class);

        /**
         * All subclasses log under the Default logger's category.
         */
        @Override
        public void onDiscard(C context) {
            // Discards are only logged at warn, with the context's toString and this callback's
            // toString.
            LOG.warn("{} - Callback discarded, context={}", this, context);
        }
    }
}
