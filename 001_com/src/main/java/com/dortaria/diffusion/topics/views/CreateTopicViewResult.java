package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of creating a topic view: the view, or the errors in its specification.
 */
@Immutable
public final class CreateTopicViewResult {

    /**
     * A success has a view and no errors. A failure has no view and at least one error.
     */
    private final TopicView theView;
    private final List<ErrorReport> theErrors;

    /**
     * Creates a successful result.
     *
     * @param view the view created
     */
    public CreateTopicViewResult(TopicView view) {
        theView = Objects.requireNonNull(view, "view is null");
        theErrors = Collections.emptyList();
    }

    /**
     * Creates a failed result.
     *
     * @param errors the errors; must not be empty
     */
    public CreateTopicViewResult(List<ErrorReport> errors) {
        // A null list fails here with NullPointerException from isEmpty. An empty list is refused
        // because isSuccess would then report success with no view.
        if (errors.isEmpty()) {
            throw new IllegalArgumentException("errors is empty");
        }
        theView = null;
        // The list is copied, so later changes to the caller's list do not show. The copy is
        // unmodifiable.
        theErrors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    /**
     * @return whether the view was created
     */
    public boolean isSuccess() {
        // Success is judged by the errors alone, which the constructors keep in step with the
        // view.
        return theErrors.isEmpty();
    }

    /**
     * @return the view, or null if the result failed
     */
    public TopicView getView() {
        return theView;
    }

    /**
     * @return the errors, empty if the view was created
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CreateTopicViewResult)) {
            return false;
        }
        final CreateTopicViewResult other = (CreateTopicViewResult) o;
        return Objects.equals(theView, other.theView) && theErrors.equals(other.theErrors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theView, theErrors);
    }

    @Override
    public String toString() {
        return "CreateTopicViewResult[view=" + theView + ", errors=" + theErrors + ']';
    }
}
