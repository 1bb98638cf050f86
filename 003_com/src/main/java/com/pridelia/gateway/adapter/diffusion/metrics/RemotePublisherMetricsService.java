package com.pridelia.gateway.adapter.diffusion.metrics;

/**
 * Provides metrics functionalities for remote publisher
 *
 */
public interface RemotePublisherMetricsService extends MetricsService {

    /**
     * Per-topic meters share these names and differ by the localTopic tag.
     */
    String PUBLISH_REQUEST_TOTAL_NAME = METRICS_PREFIX + "remote.publish.request.total";

    String PUBLISH_REQUEST_SUCCESS_TOTAL_NAME = METRICS_PREFIX + "remote.publish.request.success.total";

    /**
     * Meters under this name also carry an exception tag, so failures can be split by cause.
     */
    String PUBLISH_REQUEST_FAILED_TOTAL_NAME = METRICS_PREFIX + "remote.publish.request.failed.total";

    String PUBLISH_REQUEST_DURATION_NAME = METRICS_PREFIX + "remote.publish.request.duration";

    /**
     * A total of attempts to publish an update to a remote server
     *
     * Note: Every update request is retried for a maximum of {@link com.pridelia.gateway.adapter.diffusion.config.StreamToRemoteConfig#getPublicationRetries()}
     * or until it times out, before this counter is incremented.
     * @param topic Local topic
     */
    void incrementPublishRequestTotalCounter(String topic);

    /**
     * A total of successful attempts to publish an update to a remote server.
     *
     * @param topic Local topic
     */
    void incrementPublishRequestSuccessTotalCounter(String topic);

    /**
     * A total of failed attempts to publish an update to a remote server.
     *
     *
     * @param topic Local topic
     * @param ex The exception which is the cause of failure
     */
    void incrementPublishRequestFailedTotalCounter(String topic, Throwable ex);

    /**
     * Record the time taken to publish an update to a remote server.
     * @param topic local topic
     * @param durationMillis duration in milliseconds to be recorded. This is time taken by the request for all
     *                       re-try attempts
     */
    void recordPublishRequestDurationTimer(String topic, long durationMillis);
}
