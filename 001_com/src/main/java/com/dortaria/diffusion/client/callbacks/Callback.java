package com.dortaria.diffusion.client.callbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base interface for callbacks that report the outcome of an operation.
 */
public interface Callback {

    /**
     * Notification that the operation failed.
     *
     * @param errorReason the reason for the failure
     */
    void onError(ErrorReason errorReason);

    /**
     * Default implementation of {@link Callback} that logs errors.
     */
    abstract class Default implements Callback {

        /**
         * One logger shared by all subclasses.
         */
        private static final Logger LOG = LoggerFactory.getLogger(Default.class);

        @Override
        public void onError(ErrorReason errorReason) {
            // The error is only logged, not rethrown. "this" is rendered with toString, so a
            // subclass can override toString to name itself in the log.
            LOG.warn("{} - Failed, reason={}", this, errorReason);
        }
    }
}
