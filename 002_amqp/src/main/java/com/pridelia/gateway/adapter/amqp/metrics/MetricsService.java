package com.pridelia.gateway.adapter.amqp.metrics;

/**
 * The base interface for all metrics services.
 */
public interface MetricsService {

    /** Metrics prefix for all AMQP metrics. */
    String METRICS_PREFIX = "adapter.";

    /**
     * Deregisters meters created for the associated components
     * with given metrics services.
     */
    void removeMeters();
}
