package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * Manages the relationship between topics and streams. Delivers values
 * to streams.
 */
public interface TopicRouting extends StreamRegistry {

    /**
     * Called when all the Session Services have been added to the ServiceRegistry.
     */
    void wireSesssionServices(MutableServiceRegistry localServices, ServiceLocator remoteServices);

    /**
     * Take note of a new subscription.
     *
     * @param topicId       the identifier for the afflicted topic
     * @param topicPath     the path string of the afflicted topic
     * @param specification the specification of the topic
     */
    void notifySubscription(int topicId, String topicPath, TopicSpecification specification);

    /**
     * Called when any value is received from the server.
     *
     * @param session the session
     * @param topicId the ID of the topic affected
     * @param data    the data received
     */
    @InboundThreadOnly
    void notifyValue(
            InternalSession session,
            int topicId,
            IBytes data);

    /**
     * Called when a delta is received from the server.
     *
     * @param session the session
     * @param topicId the ID of the topic affected
     * @param data    the data received
     */
    @InboundThreadOnly
    void notifyDelta(
            InternalSession session,
            int topicId,
            IBytes data);

    /**
     * Notify all streams of unsubscription then remove the record of the topic.
     *
     * @param topicId the affected topic ID
     * @param reason  the reason
     */
    @InboundThreadOnly
    void notifyUnsubscription(
            int topicId,
            Topics.UnsubscribeReason reason);

    /**
     * Disable value caching for topics.
     */
    void disableValueCaching();

    /**
     * Notify all streams of unsubscription then remove the records of all topics.
     */
    void notifyUnsubscriptionOfAllTopics();
}
