/*
 * Holds what is needed to add a topic if it is absent and open an update stream on it: the path,
 * the topic specification and the update constraint. All three are required non-null and fixed at
 * construction. The same three fields drive equality, hashing, the text form and the journal
 * context, which keeps these consistent with one another.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.journal.Journable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to add a topic if missing and create an update stream for it.
 */
@Immutable
public final class UpdateStreamAddTopicRequest implements Journable {

    private final String path;
    private final TopicSpecification topicSpecification;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param path topic path
     * @param topicSpecification specification of the topic to add
     * @param constraint update constraint
     */
    public UpdateStreamAddTopicRequest(String path, TopicSpecification topicSpecification, UpdateConstraint constraint) {
        // The null checks run in declaration order, so the exception message names the first null
        // argument.
        this.path = Objects.requireNonNull(path, "path is null");
        this.topicSpecification = Objects.requireNonNull(topicSpecification, "topicSpecification is null");
        this.constraint = Objects.requireNonNull(constraint, "constraint is null");
    }

    /**
     * @return the topic path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the specification of the topic to add
     */
    public TopicSpecification getTopicSpecification() {
        return topicSpecification;
    }

    /**
     * @return the update constraint
     */
    public UpdateConstraint getConstraint() {
        return constraint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final UpdateStreamAddTopicRequest that = (UpdateStreamAddTopicRequest) o;
        // Requests are equal only when path, specification and constraint are all equal under each
        // type's own equals.
        return Objects.equals(path, that.path)
            && Objects.equals(topicSpecification, that.topicSpecification)
            && Objects.equals(constraint, that.constraint);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal requests hash alike.
        return Objects.hash(path, topicSpecification, constraint);
    }

    @Override
    public String toString() {
        return "UpdateStreamAddTopicRequest[" +
            "path=" + path +
            ", topicSpecification=" + topicSpecification +
            ", constraint=" + constraint +
            ']';
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // Builds a new map on each call, with one entry per field keyed by the field's name;
        // changing the map does not alter this request.
        final Map<String, Object> context = new HashMap<>();
        context.put("path", path);
        context.put("topicSpecification", topicSpecification);
        context.put("constraint", constraint);
        return context;
    }
}
