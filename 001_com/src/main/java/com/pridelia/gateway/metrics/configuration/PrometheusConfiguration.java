package com.pridelia.gateway.metrics.configuration;

/**
 * Prometheus configuration interface.
 *
 */
public interface PrometheusConfiguration {

    /**
     * @return the port to expose to make Prometheus metrics available with a web server
     */
    Integer getPort();

    /**
     * @return the path for Prometheus endpoint
     */
    String getPath();
}
