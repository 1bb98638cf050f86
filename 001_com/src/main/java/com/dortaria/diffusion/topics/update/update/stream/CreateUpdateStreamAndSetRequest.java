/*
 * Holds the four inputs needed to open an update stream on a topic and set its first value: the
 * path, topic type, serialised value and update constraint. Each is required non-null and is fixed
 * at construction. Equality, hashing, the text form and the journal context all draw on the same
 * four fields.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.journal.Journable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to create an update stream for a topic and set its first value.
 */
@Immutable
public final class CreateUpdateStreamAndSetRequest implements Journable {

    private final String path;
    private final TopicType topicType;
    private final IBytes value;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param path topic path
     * @param topicType topic type
     * @param value serialised value
     * @param constraint update constraint
     */
    public CreateUpdateStreamAndSetRequest(String path, TopicType topicType, IBytes value, UpdateConstraint constraint) {
        // The checks run in declaration order, so a null argument fails at once with a
        // NullPointerException whose message names the first null field.
        this.path = Objects.requireNonNull(path, "path is null");
        this.topicType = Objects.requireNonNull(topicType, "topicType is null");
        this.value = Objects.requireNonNull(value, "value is null");
        this.constraint = Objects.requireNonNull(constraint, "constraint is null");
    }

    /**
     * @return the topic path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the topic type
     */
    public TopicType getTopicType() {
        return topicType;
    }

    /**
     * @return the serialised value
     */
    public IBytes getValue() {
        return value;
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
        final CreateUpdateStreamAndSetRequest that = (CreateUpdateStreamAndSetRequest) o;
        // Two requests are equal only when all four fields are equal; the value compares through
        // IBytes equality.
        return Objects.equals(path, that.path)
            && Objects.equals(topicType, that.topicType)
            && Objects.equals(value, that.value)
            && Objects.equals(constraint, that.constraint);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal requests get equal hash codes.
        return Objects.hash(path, topicType, value, constraint);
    }

    @Override
    public String toString() {
        return "CreateUpdateStreamAndSetRequest[" +
            "path=" + path +
            ", topicType=" + topicType +
            ", value=" + value +
            ", constraint=" + constraint +
            ']';
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // A new mutable map is built on each call, so a caller may change it without altering this
        // request; each key matches its field name.
        final Map<String, Object> context = new HashMap<>();
        context.put("path", path);
        context.put("topicType", topicType);
        context.put("value", value);
        context.put("constraint", constraint);
        return context;
    }
}
