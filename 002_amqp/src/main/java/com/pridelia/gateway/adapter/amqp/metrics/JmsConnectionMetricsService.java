package com.pridelia.gateway.adapter.amqp.metrics;

/**
 * Metrics service interface for AMQP connection metrics.
 */
public interface JmsConnectionMetricsService extends MetricsService {
    /** Tag key for url value to be used as a part of tags for metrics. */
    String TAG_KEY_URL = "url";

    /** Tag key for connection identifier to be used as a part of tags for metrics. */
    String TAG_KEY_CONNECTION_IDENTIFIER = "identifier";

    /** Whether the connection is active or not. */
    String AMQP_SERVER_CONNECTION_ACTIVE = "adapter.amqp.server.connection.active";

    /** Number of services using this connection. */
    String SERVICE_COUNT_USING_THE_CONNECTION = "adapter.service.count.using.amqp.connection";

    /** Number of retries made to connect to the AMQP server. */
    String AMQP_SERVER_CONNECTION_RETRIES = "adapter.amqp.server.connection.retries";

    /** Called when the connection to the AMQP server is established. */
    void setAmqpServerConnectionActive();

    /** Called when the Adapter is retrying to connect to the AMQP server. */
    void incrementAmqpServerConnectionRetries();

    /** Called when we decrease the usage count after the Service/Source is stopped. */
    void decrementServiceCountUsingTheConnection();

    /** Called when we increment the usage count when a Service/Source is started. */
    void incrementServiceCountUsingTheConnection();
}
