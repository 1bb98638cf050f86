package com.pridelia.gateway.adapter.kafka.metrics;

/**
 * Base service layer for publishing metrics.
 *
 */
public interface MetricsService {

    /**
     * Closes the metrics publish service and release resources.
     */
    void close();
}
