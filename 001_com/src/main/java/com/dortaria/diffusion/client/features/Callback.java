package com.dortaria.diffusion.client.features;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base callback interface for all callbacks.
 *
 * @deprecated callback interfaces are deprecated
 */
@Deprecated
public interface Callback {

    /**
     * Callback notification to indicate that a callback has been discarded.
     */
    void onDiscard();

    /**
     * Default implementation of {@link Callback} that logs all notifications
     * to a logger.
     */
    abstract class Default implements Callback {

        /**
         * One logger shared by all subclasses, so log lines name Default rather than the concrete
         * callback class.
         */
        private static final Logger LOG =
            LoggerFactory.getLogger(Default.class);

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDiscard() {
            // Logged at warn level because a discarded callback means no result notification will
            // follow.
            LOG.warn("{} - Callback discarded", this);
        }
    }
}
