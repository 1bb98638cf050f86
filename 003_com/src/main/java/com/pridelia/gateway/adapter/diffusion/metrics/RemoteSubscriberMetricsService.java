package com.pridelia.gateway.adapter.diffusion.metrics;

/**
 * Provides metrics functionalities for remote subscriber
 *
 */
public interface RemoteSubscriberMetricsService extends MetricsService {

    String REMOTE_TOPIC_UPDATES_TOTAL_NAME = METRICS_PREFIX + "remote.topic.updates.total";

    /**
     * Unlike the other names this one carries no METRICS_PREFIX.
     */
    String REMOTE_TOPIC_SUBSCRIPTION = "remote.topic.subscription";

    /**
     *  A total of updates received from remote topics
     *
     * @param remoteTopic Remote topic
     * @param localTopic Local topic
     */
    void incrementRemoteTopicUpdatesTotalCounter(String remoteTopic, String localTopic);

    /**
     * Set subscriber subscribed state
     *
     * @param topic remote topic
     */
    void setSubscribed(String topic);

    /**
     * Set subscriber unsubscribed state
     *
     * @param topic remote topic
     */
    void setUnsubscribed(String topic);
}
