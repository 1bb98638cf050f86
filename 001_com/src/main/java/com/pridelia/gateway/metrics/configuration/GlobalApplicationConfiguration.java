package com.pridelia.gateway.metrics.configuration;

/**
 * Global application configuration interface
 *
 */
public interface GlobalApplicationConfiguration {

    /**
     * Never null for SimpleGlobalApplicationConfig, which starts from a default Prometheus
     * configuration.
     */
    PrometheusConfiguration getPrometheusConfiguration();

    /**
     * Return the value for whether JMX metrics should be enabled
     * 
     * @return the value for whether JMX metrics should be enabled
     */
    boolean jmxMetricsIsEnabled();
}
