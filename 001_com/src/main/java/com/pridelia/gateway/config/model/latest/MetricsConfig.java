/*
 * Holds the metrics on/off switch and a list of name prefixes whose metrics are not recorded. With
 * no input, metrics are off and the prefix list is an empty immutable list. Equality, hashing and
 * toString cover both fields.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Metrics section of the global framework configuration.
 */
public final class MetricsConfig {

    @JsonProperty(defaultValue = "false")
    @JsonPropertyDescription("Whether metrics are collected")
    private boolean enabled;

    /**
     * The empty default keeps getFilterMetricsPrefixes() non-null. That list is immutable, so
     * callers cannot add to it.
     */
    @JsonPropertyDescription("Metrics whose names start with one of these prefixes are not recorded")
    private List<String> filterMetricsPrefixes = Collections.emptyList();

    public boolean isEnabled() {
        return enabled;
    }

    public List<String> getFilterMetricsPrefixes() {
        return filterMetricsPrefixes;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MetricsConfig)) return false;
        final MetricsConfig other = (MetricsConfig) o;
        // The primitive flag is compared with ==, and the list is compared by content through
        // Objects.equals.
        return enabled == other.enabled && Objects.equals(filterMetricsPrefixes, other.filterMetricsPrefixes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, filterMetricsPrefixes);
    }

    @Override
    public String toString() {
        return "MetricsConfig(enabled=" + enabled + ", filterMetricsPrefixes=" + filterMetricsPrefixes + ")";
    }
}
