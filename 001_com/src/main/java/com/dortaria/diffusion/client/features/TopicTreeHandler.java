package com.dortaria.diffusion.client.features;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler registered for a branch of the topic tree.
 *
 * @deprecated topic tree handlers are deprecated
 */
@Deprecated
public interface TopicTreeHandler {

    /**
     * Called when the handler has been registered and is active.
     *
     * @param topicPath the path of the branch the handler is registered for
     * @param registeredHandler the registration, which can be closed
     */
    void onActive(String topicPath, RegisteredHandler registeredHandler);

    /**
     * Called when the handler is closed.
     *
     * @param topicPath the path of the branch the handler was registered for
     */
    void onClose(String topicPath);

    /**
     * Default implementation of {@link TopicTreeHandler} that logs the
     * notifications.
     */
    abstract class Default implements TopicTreeHandler {

        /**
         * One logger shared by all subclasses.
         */
        private static final Logger LOG = LoggerFactory.getLogger(Default.class);

        /**
         * All subclasses log under the Default logger's category.
         */
        @Override
        public void onActive(String topicPath, RegisteredHandler registeredHandler) {
            // Only the path is logged and the registration is not kept. A subclass that needs to
            // close the handler later must override this method and store registeredHandler.
            LOG.debug("{} - Active for {}", this, topicPath);
        }

        @Override
        public void onClose(String topicPath) {
            // A close is logged at debug only, as a normal event.
            LOG.debug("{} - Closed for {}", this, topicPath);
        }
    }
}
