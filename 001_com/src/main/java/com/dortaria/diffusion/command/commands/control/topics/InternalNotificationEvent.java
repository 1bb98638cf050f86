package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.conversation.ConversationId;

/**
 * A topic notification event delivered to the conversation of a topic notification listener.
 */
public interface InternalNotificationEvent {

    /**
     * @return the conversation of the listener
     */
    ConversationId getCid();

    /**
     * @return whether this is an event of an unselected descendant
     */
    boolean isDescendantEvent();

    /**
     * @return the topic path
     */
    String getTopicPath();

    /**
     * @return the event
     */
    TopicNotifications.TopicNotificationListener.NotificationType getEventType();

    /**
     * @return the topic specification, or null for a descendant event
     */
    TopicSpecification getTopicSpecification();
}
