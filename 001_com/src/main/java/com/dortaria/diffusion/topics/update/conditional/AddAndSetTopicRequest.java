/*
 * Holds the four parts of an add-and-set topic request: the path, the topic specification, the
 * value bytes and the update constraint. equals and hashCode cover all four fields, so two
 * requests are equal only when every part matches. For journaling, the context exposes the path,
 * specification and constraint but not the value.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.journal.Journable;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Request details added to add and set topic commands.
 *
 */
@Immutable
public final class AddAndSetTopicRequest implements Journable {

    /**
     * Every field is final and set once in the constructor; equals, hashCode and toString
     * dereference each one, so none may be null.
     */
    private final String path;
    private final TopicSpecification topicSpecification;
    private final IBytes value;
    private final UpdateConstraint constraint;

    /**
     * Constructor, with arguments required on the wire.
     *
     * @param path topic path
     * @param topicSpecification topic specification
     * @param value topic value
     * @param constraint constraint
     */
    public AddAndSetTopicRequest(
            String path, TopicSpecification topicSpecification, IBytes value, UpdateConstraint constraint) {

        this.path = path;
        this.topicSpecification = topicSpecification;
        this.value = value;
        this.constraint = constraint;
    }

    /**
     * Get the path
     *
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * Get the topic specification
     *
     * @return the topic specification
     */
    public TopicSpecification getTopicSpecification() {
        return topicSpecification;
    }

    /**
     * Get the value
     *
     * @return the value
     */
    public IBytes getValue() {
        return value;
    }

    /**
     * Get the constraint
     *
     * @return the constraint
     */
    public UpdateConstraint getConstraint() {
        return constraint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison; the class is final, so no subclass instance can be compared
        // here.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AddAndSetTopicRequest that = (AddAndSetTopicRequest) o;
        // Compares all four fields; a null field in this request would throw NullPointerException.
        return path.equals(that.path)
                && topicSpecification.equals(that.topicSpecification)
                && value.equals(that.value)
                && constraint.equals(that.constraint);
    }

    @Override
    public int hashCode() {
        // Each field's hash is folded in with the multiplier 31, in the same field order as
        // equals.
        int result = path.hashCode();
        result = 31 * result + topicSpecification.hashCode();
        result = 31 * result + value.hashCode();
        result = 31 * result + constraint.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AddAndSetTopicRequest[" +
                "path='" + path + '\'' +
                ", topic specification=" + topicSpecification +
                ", value=" + value +
                ", constraint=" + constraint +
                ']';
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // A new map is built on each call; the value bytes are left out, so only the path,
        // specification and constraint appear in the journal context.
        final Map<String, Object> context = new HashMap<>();
        context.put("path", path);
        context.put("specification", topicSpecification);
        context.put("constraint", constraint);

        return context;
    }
}
