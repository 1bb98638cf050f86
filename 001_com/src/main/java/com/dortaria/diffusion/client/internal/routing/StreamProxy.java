package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * Interface for an abstract stream proxy.
 *
 */
@InboundThreadOnly
public interface StreamProxy {

    /**
     * Notify the stream of a subscription.
     *
     * @param topicPath the topic path
     * @param topicSpecification the topic details
     */
    void onSubscription(String topicPath, TopicSpecification topicSpecification);

    /**
     * Notify the stream of an unsubscription.
     *
     * @param topicPath the topic path
     * @param topicSpecification the topic details
     * @param reason the reason
     */
    void onUnsubscription(
        String topicPath,
        TopicSpecification topicSpecification,
        Topics.UnsubscribeReason reason);

    /**
     * Notify the stream of an error.
     *
     * @param errorReason the reason for the error
     */
    void onError(ErrorReason errorReason);

    /**
     * Gets the stream.
     *
     * @return the stream to notify
     */
    Topics.SubscriberStream getStream();
}
