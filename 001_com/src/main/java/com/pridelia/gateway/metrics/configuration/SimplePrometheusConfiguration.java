/*
 * Holds the Prometheus port and path read from the "prometheus" section, each starting at its
 * default value.
 */
package com.pridelia.gateway.metrics.configuration;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import net.jcip.annotations.Immutable;

/**
 * A {@link PrometheusConfiguration} implementation that uses default values for both fields.
 *
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Immutable
public final class SimplePrometheusConfiguration implements PrometheusConfiguration {

    /**
     * Kept as strings because annotation attributes need constant strings. The port field parses
     * this same value, so the annotation and the field both report 8085.
     */
    static final String DEFAULT_PROMETHEUS_PORT = "8085";

    static final String DEFAULT_PROMETHEUS_PATH = "/prometheus";

    @JsonProperty(defaultValue = DEFAULT_PROMETHEUS_PORT)
    @JsonPropertyDescription("Port to expose for the Prometheus server")
    private final Integer port = Integer.valueOf(DEFAULT_PROMETHEUS_PORT);

    /**
     * Unlike port, this field is not final. An absent key keeps "/prometheus", but an explicit
     * empty or null value reaches the handler's validation and is rejected there.
     */
    @JsonProperty(defaultValue = DEFAULT_PROMETHEUS_PATH)
    @JsonPropertyDescription("Path to access Prometheus metrics endpoint")
    @SuppressFBWarnings(value = "JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private String path = DEFAULT_PROMETHEUS_PATH;

    @Override
    public Integer getPort() {
        return port;
    }

    @Override
    public String getPath() {
        return path;
    }
}
