package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of getting a topic view: the view, or {@link #NO_SUCH_VIEW}.
 */
@Immutable
public final class GetTopicViewResult {

    /**
     * The result when no view has the name asked for.
     */
    public static final GetTopicViewResult NO_SUCH_VIEW = new GetTopicViewResult(null);

    private final TopicView theView;

    /**
     * Constructor.
     *
     * @param view the view
     */
    public GetTopicViewResult(TopicView view) {
        // Null is allowed and means there is no such view. A result built with null equals
        // NO_SUCH_VIEW but is a different instance, so test with equals or getView, not ==.
        theView = view;
    }

    /**
     * @return the view, or null if there is no such view
     */
    public TopicView getView() {
        return theView;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof GetTopicViewResult && Objects.equals(theView, ((GetTopicViewResult) o).theView);
    }

    /**
     * A null view hashes to 0, the same as NO_SUCH_VIEW.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(theView);
    }

    @Override
    public String toString() {
        return "GetTopicViewResult[" + theView + ']';
    }
}
