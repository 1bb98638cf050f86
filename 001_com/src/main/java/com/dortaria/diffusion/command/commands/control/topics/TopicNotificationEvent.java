package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Notification of an event of a topic selected by a topic notification listener.
 */
@Immutable
public final class TopicNotificationEvent implements InternalNotificationEvent {

    /**
     * No field is checked for null. hashCode, equals and toString go through Objects or string
     * concatenation, so they accept nulls.
     */
    private final ConversationId theCid;
    private final String theTopicPath;
    private final TopicNotifications.TopicNotificationListener.NotificationType theEventType;
    private final TopicSpecification theTopicSpecification;

    /**
     * Constructor.
     *
     * @param cid the conversation of the listener
     * @param topicPath the topic path
     * @param eventType the event
     * @param topicSpecification the topic specification
     */
    public TopicNotificationEvent(ConversationId cid,
        String topicPath,
        TopicNotifications.TopicNotificationListener.NotificationType eventType,
        TopicSpecification topicSpecification) {
        theCid = cid;
        theTopicPath = topicPath;
        theEventType = eventType;
        theTopicSpecification = topicSpecification;
    }

    /**
     * @return the conversation of the listener
     */
    @Override
    public ConversationId getCid() {
        return theCid;
    }

    /**
     * @return the topic path
     */
    @Override
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * @return the event
     */
    @Override
    public TopicNotifications.TopicNotificationListener.NotificationType getEventType() {
        return theEventType;
    }

    /**
     * @return the topic specification
     */
    @Override
    public TopicSpecification getTopicSpecification() {
        return theTopicSpecification;
    }

    /**
     * Always false for this class. Callers that branch on it treat the event as one for a selected
     * topic, carrying a topic specification.
     */
    @Override
    public boolean isDescendantEvent() {
        return false;
    }

    @Override
    public int hashCode() {
        // All four fields take part, including the topic specification. Two events with the same
        // path and type but different specifications hash and compare as different.
        return Objects.hash(theCid, theTopicPath, theEventType, theTopicSpecification);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null. The class is final, so no subclass can make equality
        // asymmetric.
        if (!(obj instanceof TopicNotificationEvent)) {
            return false;
        }
        final TopicNotificationEvent other = (TopicNotificationEvent) obj;
        return Objects.equals(theCid, other.theCid) &&
            Objects.equals(theTopicPath, other.theTopicPath) &&
            Objects.equals(theEventType, other.theEventType) &&
            Objects.equals(theTopicSpecification, other.theTopicSpecification);
    }

    @Override
    public String toString() {
        return "TopicNotificationEvent [" + theCid + ", " + theTopicPath + ", " + theEventType + ", " + theTopicSpecification + ']';
    }
}
