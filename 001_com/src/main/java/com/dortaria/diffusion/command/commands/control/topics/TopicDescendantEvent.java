package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Notification of an event of an unselected descendant of a topic selected by a topic notification listener.
 */
@Immutable
public final class TopicDescendantEvent implements InternalNotificationEvent {

    private final ConversationId theCid;
    private final String theTopicPath;
    private final TopicNotifications.TopicNotificationListener.NotificationType theEventType;

    /**
     * Constructor.
     *
     * @param cid the conversation of the listener
     * @param topicPath the topic path
     * @param eventType the event
     */
    public TopicDescendantEvent(ConversationId cid,
        String topicPath,
        TopicNotifications.TopicNotificationListener.NotificationType eventType) {
        // There is no specification field. Descendant events carry only the listener's
        // conversation, the path and the event type.
        theCid = cid;
        theTopicPath = topicPath;
        theEventType = eventType;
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
     * @return null: descendant events carry no specification
     */
    @Override
    public TopicSpecification getTopicSpecification() {
        // Always null, as the interface documents for descendant events. isDescendantEvent tells
        // callers which case they have.
        return null;
    }

    @Override
    public boolean isDescendantEvent() {
        // Always true for this class, which sets it apart from events that carry a specification.
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal events hash equally.
        return Objects.hash(theCid, theTopicPath, theEventType);
    }

    @Override
    public boolean equals(Object obj) {
        // Null and other InternalNotificationEvent types return false, even when the path and type
        // match.
        if (!(obj instanceof TopicDescendantEvent)) {
            return false;
        }
        final TopicDescendantEvent other = (TopicDescendantEvent) obj;
        return Objects.equals(theCid, other.theCid) &&
            Objects.equals(theTopicPath, other.theTopicPath) &&
            Objects.equals(theEventType, other.theEventType);
    }

    @Override
    public String toString() {
        return "TopicDescendantEvent [" + theCid + ", " + theTopicPath + ", " + theEventType + ']';
    }
}
