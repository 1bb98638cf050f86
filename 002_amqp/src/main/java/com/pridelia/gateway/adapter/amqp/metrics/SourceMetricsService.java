package com.pridelia.gateway.adapter.amqp.metrics;

/**
 * Metrics for one source, tagged by service, source name and source type. Implementations are
 * expected to deregister their meters through removeMeters.
 */
public interface SourceMetricsService extends MetricsService {
    /** Tag key for source name value to be used as a part of tags for metrics. */
    String TAG_KEY_SOURCE_NAME = "sourceName";

    /** Tag key for source type value to be used as a part of tags for metrics. */
    String TAG_KEY_SOURCE_TYPE = "sourceType";

    /** Number of messages received by the Service. */
    String AMQP_RECEIVED_MESSAGE_COUNT = "adapter.amqp.received.message.count";

    /** Called when AMQP message is received by the Service/Source. */
    void incrementAmqpReceivedMessageCount();
}
