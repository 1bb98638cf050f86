/*
 * Holds a topic path, a JSON patch text and an update constraint as one immutable value. It has
 * value-based equality and builds a journal context from the same three fields. The constructor
 * rejects nulls, so the getters, equals, hashCode and the context never see a null field.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.journal.Journable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to apply a JSON patch to a JSON topic.
 */
@Immutable
public final class ApplyJSONPatchRequest implements Journable {

    private final String path;
    private final String patch;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param path topic path
     * @param patch JSON patch
     * @param constraint update constraint
     */
    public ApplyJSONPatchRequest(String path, String patch, UpdateConstraint constraint) {
        // Each null check throws a NullPointerException that names the missing argument.
        this.path = Objects.requireNonNull(path, "path is null");
        this.patch = Objects.requireNonNull(patch, "patch is null");
        this.constraint = Objects.requireNonNull(constraint, "constraint is null");
    }

    /**
     * @return the topic path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the JSON patch
     */
    public String getPatch() {
        return patch;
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
        // Uses getClass rather than instanceof. Since the class is final, only another
        // ApplyJSONPatchRequest can be equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ApplyJSONPatchRequest that = (ApplyJSONPatchRequest) o;
        return Objects.equals(path, that.path)
            && Objects.equals(patch, that.patch)
            && Objects.equals(constraint, that.constraint);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal requests get equal hash
        // codes.
        return Objects.hash(path, patch, constraint);
    }

    @Override
    public String toString() {
        return "ApplyJSONPatchRequest[" +
            "path=" + path +
            ", patch=" + patch +
            ", constraint=" + constraint +
            ']';
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // Builds a new map on each call, so a caller that changes the returned map leaves this
        // request and later contexts unchanged.
        final Map<String, Object> context = new HashMap<>();
        // The keys match the field names: path, patch and constraint.
        context.put("path", path);
        context.put("patch", patch);
        context.put("constraint", constraint);
        return context;
    }
}
