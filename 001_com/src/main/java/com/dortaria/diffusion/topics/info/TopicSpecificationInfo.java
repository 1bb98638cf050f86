package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import net.jcip.annotations.Immutable;

/**
 * The notification that a session has been subscribed to a topic: the id
 * the server uses for the topic in later updates, its path and its
 * specification.
 */
@Immutable
public final class TopicSpecificationInfo {

    private final int topicId;
    private final String path;
    private final TopicSpecification specification;

    /**
     * Constructor.
     *
     * @param topicId the topic id
     * @param path the topic path
     * @param specification the topic specification
     */
    public TopicSpecificationInfo(int topicId, String path, TopicSpecification specification) {
        // Nothing is checked here, but hashCode and equals dereference path and specification, so
        // both must be non-null.
        this.topicId = topicId;
        this.path = path;
        this.specification = specification;
    }

    /**
     * @return the topic id
     */
    public int getTopicId() {
        return topicId;
    }

    /**
     * @return the topic path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the topic specification
     */
    public TopicSpecification getSpecification() {
        return specification;
    }

    @Override
    public int hashCode() {
        // Combines the fields with factor 31 and int arithmetic that wraps on overflow. For
        // example, id 1 with path hash h and specification hash s gives (31 + h) * 31 + s.
        return (topicId * 31 + path.hashCode()) * 31 + specification.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class is final, so instanceof accepts no other class.
        if (!(obj instanceof TopicSpecificationInfo)) {
            return false;
        }
        final TopicSpecificationInfo other = (TopicSpecificationInfo) obj;
        return topicId == other.topicId && path.equals(other.path) && specification.equals(other.specification);
    }

    @Override
    public String toString() {
        return "TopicSpecificationInfo [" + topicId + ", " + path + ", " + specification + "]";
    }
}
