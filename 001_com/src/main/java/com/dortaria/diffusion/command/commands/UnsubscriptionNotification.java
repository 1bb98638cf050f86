package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.features.Topics.UnsubscribeReason;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Notification that the session has been unsubscribed from a topic.
 */
@Immutable
public final class UnsubscriptionNotification {

    private final int theTopicId;
    private final UnsubscribeReason theReason;

    /**
     * Constructor.
     *
     * @param topicId the id of the topic
     * @param reason the reason for the unsubscription
     */
    public UnsubscriptionNotification(int topicId, UnsubscribeReason reason) {
        // Neither value is checked; the reason may be null.
        theTopicId = topicId;
        theReason = reason;
    }

    /**
     * @return the id of the topic
     */
    public int getTopicId() {
        return theTopicId;
    }

    /**
     * @return the reason for the unsubscription
     */
    public UnsubscribeReason getReason() {
        return theReason;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares.
        return Objects.hash(theTopicId, theReason);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null; the class is final, so equality is symmetric.
        if (!(obj instanceof UnsubscriptionNotification)) {
            return false;
        }
        final UnsubscriptionNotification other = (UnsubscriptionNotification) obj;
        // The reason is compared with ==, so two null reasons are equal.
        return theTopicId == other.theTopicId && theReason == other.theReason;
    }

    @Override
    public String toString() {
        return "UnsubscriptionNotification [" + theTopicId + ", " + theReason + ']';
    }
}
