package com.dortaria.diffusion.client.features.control.topics.views;

import com.dortaria.diffusion.client.session.Feature;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Feature for managing topic views.
 */
public interface TopicViews extends Feature {

    /**
     * Create a Topic View mapping a Topic Selector to a view.
     *
     * @param viewName the view. Can be any valid view name
     * @param selectorPattern The selector pattern. This must be a valid {@link com.dortaria.diffusion.client.topics.TopicSelector TopicSelector}
     *
     * @return Completes normally with the Topic View, if the server creates it
     *  as requested.
     */
    CompletableFuture<TopicView> createTopicView(final String viewName, final String selectorPattern);

    /**
     * List the topic view details, as known to the Diffusion server.
     * @return an asynchronous promise to yield the current list of topic views.
     */
    CompletableFuture<List<TopicView>> listTopicViews();

    /**
     * Get the topic view for a named topic view.
     * @param name the view name
     * @return an asynchronous typed ref to yield the topic view
     */
    CompletableFuture<TopicView> getTopicView(final String name);

    /**
     * Removes a topic view definition from the server.
     * @param viewName the name of the view
     * @return a future that is completed when the topic view is removed
     */
    CompletableFuture<?> removeTopicView(final String viewName);
}
