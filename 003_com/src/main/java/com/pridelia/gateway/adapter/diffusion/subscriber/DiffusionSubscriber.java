package com.pridelia.gateway.adapter.diffusion.subscriber;

import com.pridelia.gateway.framework.ServiceHandler;
import com.dortaria.diffusion.client.features.Topics;

import java.util.concurrent.CompletableFuture;

/**
 * Contract for subscribing and unsubscribing to Diffusion topics.
 */
public interface DiffusionSubscriber {

    /**
     * Sets the current message observer to which the received messages shall be dispatched to.
     *
     * @param messageObserver Observer which can handle the received messages.
     */
    void setValueStream(Topics.ValueStream<Object> messageObserver);

    /**
     * Subscribes to the given topic selector.
     *
     * @param topicSelector Selector to identify topics to be subscribed to in the remote server.
     * @return CompletableFuture hinting about subscription success or failure
     */
    CompletableFuture<?> subscribe(String topicSelector);

    /**
     * Pauses subscriptions
     *
     * @param pauseReason the reason why this operation is being requested.
     * @return a future hinting about un-subscription success.
     */
    CompletableFuture<?> pause(ServiceHandler.PauseReason pauseReason);

    /**
     * Resumes subscriptions
     *
     * @param resumeReason the reason why this operation is being requested.
     * @return a future hinting about subscription success.
     */
    CompletableFuture<?> resume(ServiceHandler.ResumeReason resumeReason);

    /**
     * Pauses subscriptions and unsubscribes from all topics
     * @return a future hinting about cleanup success
     */
    CompletableFuture<?> cleanup();
}
