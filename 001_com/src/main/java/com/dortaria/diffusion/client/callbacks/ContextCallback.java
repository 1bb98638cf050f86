package com.dortaria.diffusion.client.callbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base interface for callbacks that report the outcome of an operation
 * together with a context object supplied by the caller.
 *
 * @param <C> the context type
 */
public interface ContextCallback<C> {

    /**
     * Notification that the operation failed.
     *
     * @param context the context object supplied with the operation
     * @param errorReason the reason for the failure
     */
    void onError(C context, ErrorReason errorReason);

    /**
     * Default implementation of {@link ContextCallback} that logs errors.
     *
     * @param <C> the context type
     */
    abstract class Default<C> implements ContextCallback<C> {

        /**
         * One logger shared by all subclasses.
         */
        private static final Logger LOG = LoggerFactory.getLogger(Default.class);

        /**
         * Every subclass logs under the Default logger, so all callbacks share one log category.
         */
        @Override
        public void onError(C context, ErrorReason errorReason) {
            // The context is logged through its toString. The error is only logged, and a null
            // context shows as "null".
            LOG.warn("{} - Failed, context={}, reason={}", this, context, errorReason);
        }
    }
}
