package com.pridelia.gateway.metrics.sink;

import com.pridelia.gateway.metrics.GatewayServiceMeter;

/**
 * Contains methods necessary to record metric data for the diffusion sink service.
 * 
 */
public interface SinkMeter extends GatewayServiceMeter {

    /**
     * Tag key added to per-topic meters; meters without it aggregate across all topics of a
     * service.
     */
    static final String TAG_KEY_TOPIC = "topic";

    static final String SUBSCRIBED_TOPICS_TOTAL = "gateway.diffusion.subscribed.topics.total";

    static final String UNSUBSCRIBED_TOPICS_TOTAL = "gateway.diffusion.unsubscribed.topics.total";

    static final String SUBSCRIPTION_CLOSED_TOTAL = "gateway.diffusion.subscription.closed.total";

    static final String SUBSCRIPTION_ERROR_TOTAL = "gateway.diffusion.subscription.error.total";

    /**
     * The SINK_UPDATES_* meters are totals per service, while SINK_TOPIC_* meters carry an extra
     * topic tag, so every update event touches both.
     */
    static final String SINK_UPDATES_RECEIVED_TOTAL = "gateway.diffusion.sink.updates.received.total";

    static final String SINK_UPDATES_SUCCESS_TOTAL = "gateway.diffusion.sink.updates.success.total";

    static final String SINK_UPDATES_FAILURE_TOTAL = "gateway.diffusion.sink.updates.failure.total";

    static final String SINK_UPDATES_DURATION = "gateway.diffusion.sink.updates.duration";

    static final String SINK_TOPIC_UPDATES_RECEIVED_TOTAL = "gateway.diffusion.sink.topic.updates.received.total";

    static final String SINK_TOPIC_UPDATES_SUCCESS_TOTAL = "gateway.diffusion.sink.topic.updates.success.total";

    static final String SINK_TOPIC_UPDATES_FAILURE_TOTAL = "gateway.diffusion.sink.topic.updates.failure.total";

    static final String SINK_TOPIC_UPDATE_DURATION = "gateway.diffusion.sink.topic.update.duration";

    /**
     * Increment the counter for Diffusion's 'subscribedTopicsTotal'.
     */
    void incrementSubscribedTopicsCounter();

    /**
     * Increment the counter for Diffusion's 'unsubscribedTopicsTotal'.
     */
    void incrementUnsubscribedTopicsCounter();

    /**
     * Increment the counter for Diffusion's 'subscriptionClosedTotal'.
     */
    void incrementSubscriptionClosedCounter();

    /**
     * Increment the counter for Diffusion's 'subscriptionErrorTotal'.
     */
    void incrementSubscriptionErrorCounter();

    /**
     * Increment the counters for Diffusion's 'updatesReceivedTotal' and 'sinkTopicUpdatesReceivedTotal'.
     *
     * @param topic The topic tag value for the counter
     */
    void incrementSinkUpdateReceivedTotalCounter(String topic);

    /**
     * Increment the counters for Diffusion's 'updatesSuccessTotal' and 'sinkTopicUpdatesSuccessTotal'.
     *
     * @param topic The topic tag value for the counter
     */
    void incrementSinkUpdateSuccessTotalCounter(String topic);

    /**
     * Increment the counters for Diffusion's 'updatesFailureTotal' and 'sinkTopicUpdatesFailureTotal'.
     *
     * @param topic The topic tag value for the counter
     * @param ex The exception tag value for the counter
     */
    void incrementSinkUpdateFailureTotalCounter(String topic, Throwable ex);

    /**
     * Record a duration timer for Diffusion's 'updateDuration' and 'sinkTopicUpdateDuration'.
     *
     * @param topic The topic tag value for the update duration timer
     * @param durationMillis The duration value of the update duration timer in milliseconds
     */
    void recordSinkUpdateDurationTimer(String topic, long durationMillis);
}
