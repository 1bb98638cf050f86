/*
 * Immutable value pairing a topic path with the TopicSpecification for the topic to be created
 * there. Equality and hashing cover both fields, so two requests for the same path with equal
 * specifications compare equal.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to add a topic.
 */
@Immutable
public final class TopicAddRequest {

    /**
     * Set once in the constructor and never reassigned; no check is made on the value.
     */
    private final String theTopicPath;
    private final TopicSpecification theSpecification;

    /**
     * Constructor.
     *
     * @param topicPath the topic path
     * @param specification the topic specification
     */
    public TopicAddRequest(String topicPath, TopicSpecification specification) {
        theTopicPath = topicPath;
        theSpecification = specification;
    }

    /**
     * @return the topic path
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * @return the topic specification
     */
    public TopicSpecification getSpecification() {
        return theSpecification;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal requests hash alike. Objects.hash
        // accepts null fields.
        return Objects.hash(theTopicPath, theSpecification);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null. Since the class is final, no subclass can make equals
        // asymmetric.
        if (!(obj instanceof TopicAddRequest)) {
            return false;
        }
        final TopicAddRequest other = (TopicAddRequest) obj;
        // Objects.equals treats two null paths or two null specifications as equal. Specification
        // equality is whatever TopicSpecification.equals defines.
        return Objects.equals(theTopicPath, other.theTopicPath) &&
            Objects.equals(theSpecification, other.theSpecification);
    }

    @Override
    public String toString() {
        return "TopicAddRequest [" + theTopicPath + ", " + theSpecification + ']';
    }
}
