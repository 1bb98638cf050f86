package com.pridelia.gateway.framework;

import java.util.Map;

/**
 * Notification that a session has subscribed to or fetched a topic path that does not exist.
 */
public interface MissingTopicNotification {

    /**
     * Returns the topic path that was requested.
     *
     * @return the topic path
     */
    String getTopicPath();

    /**
     * Returns the expression of the topic selector that was requested.
     *
     * @return the topic selector expression
     */
    String getTopicSelector();

    /**
     * Returns the properties of the session that made the request.
     *
     * @return the session properties
     */
    Map<String, String> getSessionProperties();
}
