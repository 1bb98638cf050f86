package com.pridelia.gateway.framework;

import java.util.concurrent.CompletableFuture;

/**
 * Subscribes a sink or hybrid service to Diffusion topics. Subscribing and unsubscribing fail
 * while the service is paused.
 */
public interface Subscriber {

    /**
     * Subscribes to the topic selector configured for the service. Completes at once if no
     * selector is configured.
     *
     * @return future, completed when the subscription has been made
     */
    CompletableFuture<?> subscribe();

    /**
     * Subscribes to the topics matching a topic selector.
     *
     * @param topicSelector the topic selector
     * @return future, completed when the subscription has been made
     */
    CompletableFuture<?> subscribe(String topicSelector);

    /**
     * Unsubscribes from the topics matching a topic selector.
     *
     * @param topicSelector the topic selector
     * @return future, completed when the topics have been unsubscribed
     */
    CompletableFuture<?> unsubscribe(String topicSelector);

    /**
     * Returns the topic selector configured for the service.
     *
     * @return the topic selector, null or blank if none is configured
     */
    String getConfiguredDiffusionTopicSelector();
}
