/*
 * Carries a single int topic id as a request value, with equality, hashing and text based on that
 * id alone.
 */
package com.dortaria.diffusion.command.commands.removals;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request for the removal state of a topic.
 */
@Immutable
public final class TopicRemovalStateRequest {

    private final int theTopicId;

    /**
     * Constructor.
     *
     * @param topicId the topic id
     */
    public TopicRemovalStateRequest(int topicId) {
        theTopicId = topicId;
    }

    /**
     * @return the topic id
     */
    public int getTopicId() {
        return theTopicId;
    }

    @Override
    public int hashCode() {
        // Objects.hash puts the id in a one-element array, so the hash is 31 plus the id rather
        // than the id itself; for example, id 5 gives 36.
        return Objects.hash(theTopicId);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TopicRemovalStateRequest)) {
            return false;
        }
        final TopicRemovalStateRequest other = (TopicRemovalStateRequest) obj;
        // This is a plain int comparison; instanceof has already rejected null and other types.
        return theTopicId == other.theTopicId;
    }

    @Override
    public String toString() {
        return "TopicRemovalStateRequest [" + theTopicId + ']';
    }
}
