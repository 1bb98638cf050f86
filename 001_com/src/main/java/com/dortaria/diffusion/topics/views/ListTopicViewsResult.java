/*
 * Holds a server's topic views as an unmodifiable copy of the list given, so later changes to that
 * list do not reach this result. Equality, hash and text form follow the copied list.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The topic views of the server.
 */
@Immutable
public final class ListTopicViewsResult {

    private final List<TopicView> theViews;

    /**
     * Constructor.
     *
     * @param views the views; copied
     */
    public ListTopicViewsResult(List<? extends TopicView> views) {
        theViews = Collections.unmodifiableList(new ArrayList<>(views));
    }

    /**
     * @return the views
     */
    public List<TopicView> getViews() {
        // The wrapper makes the returned list read-only, so callers cannot change this result
        // through it.
        return theViews;
    }

    @Override
    public boolean equals(Object o) {
        // Two results are equal when they hold equal views in the same order.
        return this == o || o instanceof ListTopicViewsResult && theViews.equals(((ListTopicViewsResult) o).theViews);
    }

    @Override
    public int hashCode() {
        return theViews.hashCode();
    }

    @Override
    public String toString() {
        return "ListTopicViewsResult" + theViews;
    }
}
