package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The internal features provided to client implementation code for the Topics feature.
 */
public interface InternalTopics extends Topics {

    /**
     * Tell the server what level of topic details we want.
     * @return a future that is completed when the topic details level has been set up.
     */
    CompletableFuture<Object> setTopicDetailsLevel();

    /**
     * Disable value caching.
     */
    void disableValueCaching();

    /**
     * Are 'missing topic' events supported by the server that we are connected to?
     * @return true if missing topic notifications are supported.
     */
    boolean supportsMissingTopicNotifications();

    /**
     * Send a 'missing topic' notification for the given Topic Selector.
     * @param selector a topic selector (must be valid)
     * @param clientSessionState the client session properties
     * @param knownTopicNames the list of known topic names
     * @param topicIds the list of known topic ids
     * @return a future that completes when the notification has been handled
     */
    CompletableFuture<Void> notifyMissingTopic(
        TopicSelector selector, Map<String, String> clientSessionState,
            List<String> knownTopicNames, List<Long> topicIds);


    /**
     * Get the topic routing, which is used to keep track of subscription state to topics
     * @return the topic routing
     */
    TopicRouting getTopicRouting();

    /**
     * Add a 'topic stream', dealing directly with low-level messages from the Topics.
     *
     * @param selector The topic selector
     * @param clientStream the client data stream
     */
    void addTopicStream(TopicSelector selector, TopicStream clientStream);

    /**
     * The common dispatcher for 'onValue' and 'onDelta' messages.
     */
    interface TopicStream extends SubscriberStream {
        /**
         * Topic value received.
         * @param topicPath the topic path
         * @param specification topic specification
         * @param value the topic value as an IBytes
         */
        void onValue(final String topicPath, final TopicSpecification specification, final IBytes value);

        /**
         * Topic delta received.
         * @param topicPath the topic path
         * @param specification topic specification
         * @param delta the delta between the prior value and the new value of the topic.
         */
        void onDelta(final String topicPath, final TopicSpecification specification, final IBytes delta);
    }
}
