package com.dortaria.diffusion.client.callbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base interface for streams that receive a series of notifications
 * until they are closed.
 */
public interface Stream {

    /**
     * Notification that the stream has been closed normally.
     */
    void onClose();

    /**
     * Notification that the stream has been closed because of an error.
     *
     * @param errorReason the reason for the error
     */
    void onError(ErrorReason errorReason);

    /**
     * Default implementation of {@link Stream} that logs the notifications.
     */
    abstract class Default implements Stream {

        /**
         * One logger shared by all subclasses.
         */
        private static final Logger LOG = LoggerFactory.getLogger(Default.class);

        /**
         * A normal close is logged at debug. Errors use warn, so only abnormal endings show at the
         * usual log levels.
         */
        @Override
        public void onClose() {
            LOG.debug("{} - Closed", this);
        }

        @Override
        public void onError(ErrorReason errorReason) {
            // The error is only logged. Subclasses that need to react to it must override this
            // method.
            LOG.warn("{} - Error, reason={}", this, errorReason);
        }
    }
}
