package com.pridelia.gateway.framework;

import java.util.concurrent.CompletableFuture;

/**
 * Handler for {@link MissingTopicNotification missing topic notifications}, registered with
 * {@link Publisher#addMissingTopicHandler(String, MissingTopicNotificationHandler)}.
 */
@FunctionalInterface
public interface MissingTopicNotificationHandler {

    /**
     * Called when a session requests a topic that does not exist under the registered path.
     *
     * @param missingTopicNotification the notification
     * @return future, completed when the notification has been handled
     */
    CompletableFuture<?> onMissingTopic(MissingTopicNotification missingTopicNotification);
}
