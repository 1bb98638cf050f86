/*
 * Serves as the Jackson target for the global configuration map, exposing a Prometheus section and
 * a JMX flag. Each field keeps its initializer value when the matching key is absent.
 */
package com.pridelia.gateway.metrics.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import net.jcip.annotations.Immutable;

/**
 * A {@link GlobalApplicationConfiguration} implementation that uses {@link SimplePrometheusConfiguration}
 *
 */
@Immutable
public final class SimpleGlobalApplicationConfig implements GlobalApplicationConfiguration {

    /**
     * A missing "prometheus" key leaves this default object in place, so the getter does not
     * return null in that case.
     */
    @JsonProperty("prometheus")
    @JsonPropertyDescription("Configuration for the Prometheus server")
    private final SimplePrometheusConfiguration prometheusConfiguration =
            new SimplePrometheusConfiguration();

    /**
     * The annotation's defaultValue is descriptive; when "jmx" is absent, the effective default is
     * this initializer's false.
     */
    @JsonProperty(value = "jmx", defaultValue = "false")
    @JsonPropertyDescription("A boolean flag to specify whether JMX metrics should be enabled")
    private final Boolean jmxIsEnabled = false;

    @Override
    public SimplePrometheusConfiguration getPrometheusConfiguration() {
        return prometheusConfiguration;
    }

    @Override
    public boolean jmxMetricsIsEnabled() {
        return jmxIsEnabled;
    }
}
