/*
 * An immutable value holding a topic path, a TopicType and an UpdateConstraint, for a request to
 * create an update stream. equals and hashCode compare all three fields, so equal requests hash
 * alike. getJournableContext exposes the same three fields by name. Both equals and hashCode
 * dereference every field, so all three must be non-null before either method is used.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.journal.Journable;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Request to create stream for updates on a path.
 *
 */
@Immutable
public final class CreateUpdateStreamRequest implements Journable {

    /**
     * Set once in the constructor and never changed, which keeps the hash stable for use as a map
     * key.
     */
    private final String path;
    private final TopicType topicType;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *  @param path topic path
     * @param topicType topic type
     * @param constraint update constraint
     */
    public CreateUpdateStreamRequest(String path, TopicType topicType, UpdateConstraint constraint) {
        // The arguments are stored as given, with no null checks.
        this.path = path;
        this.topicType = topicType;
        this.constraint = constraint;
    }

    /**
     * @return the path used for updates
     */
    public String getPath() {
        return path;
    }

    /**
     * @return The type to create the update stream topic with.
     */
    public TopicType getTopicType() {
        return topicType;
    }

    /**
     * @return the update constraint used for updates
     */
    public UpdateConstraint getConstraint() {
        return constraint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means only another CreateUpdateStreamRequest can be equal, and a
        // null argument yields false.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CreateUpdateStreamRequest that = (CreateUpdateStreamRequest) o;

        if (!path.equals(that.path)) {
            return false;
        }
        // TopicType is an enum, as the EnumConverter of TopicType in the serialisers shows, so
        // comparing by identity is enough.
        if (topicType != that.topicType) {
            return false;
        }
        return constraint.equals(that.constraint);
    }

    @Override
    public int hashCode() {
        // The field hashes are combined with multiplier 31. For example, if path hashes to 1, the
        // type to 2 and the constraint to 3, then 31*1+2=33 and 31*33+3=1026.
        int result = path.hashCode();
        result = 31 * result + topicType.hashCode();
        result = 31 * result + constraint.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "CreateUpdateStreamRequest[" +
                "path='" + path + '\'' +
                ", topicType=" + topicType +
                ", constraint=" + constraint +
                ']';
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // A new map is built on each call, so callers can change it without affecting the request.
        Map<String, Object> context = new HashMap<>();
        context.put("path", path);
        context.put("topicType", topicType);
        context.put("constraint", constraint);

        return context;
    }

}
