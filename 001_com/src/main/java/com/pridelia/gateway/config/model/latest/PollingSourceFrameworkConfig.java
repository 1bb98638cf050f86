/*
 * Holds the framework settings of a polling source service, adding two poll timings to the
 * publication settings inherited from SourceFrameworkConfig. Jackson fills the private fields
 * directly, and the field initializers supply 5000 ms for either timing when the JSON omits it.
 * equals, hashCode and toString extend the parent's versions, so the inherited fields take part as
 * well.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * Framework configuration of a polling source service.
 */
public final class PollingSourceFrameworkConfig extends SourceFrameworkConfig {

    /**
     * Default value of {@link #pollIntervalMs}.
     */
    public static final long DEFAULT_POLL_INTERVAL_MS = 5000L;

    /**
     * Default value of {@link #pollTimeoutMs}.
     */
    public static final long DEFAULT_POLL_TIMEOUT_MS = 5000L;

    @JsonProperty(defaultValue = "5000")
    @JsonPropertyDescription("Interval in milliseconds between two polls")
    private long pollIntervalMs = DEFAULT_POLL_INTERVAL_MS;

    @JsonProperty(defaultValue = "5000")
    @JsonPropertyDescription("Time in milliseconds a poll may take before it is reported as timed out")
    private long pollTimeoutMs = DEFAULT_POLL_TIMEOUT_MS;

    public long getPollIntervalMs() {
        return pollIntervalMs;
    }

    public long getPollTimeoutMs() {
        return pollTimeoutMs;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Equality with a plain SourceFrameworkConfig fails in both directions. From this side the
        // instanceof test fails. From the other side, the parent's equals asks this class's
        // canEqual, which rejects the parent type.
        if (!(o instanceof PollingSourceFrameworkConfig)) return false;
        final PollingSourceFrameworkConfig other = (PollingSourceFrameworkConfig) o;
        return super.equals(o) && pollIntervalMs == other.pollIntervalMs && pollTimeoutMs == other.pollTimeoutMs;
    }

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof PollingSourceFrameworkConfig;
    }

    @Override
    public int hashCode() {
        return (super.hashCode() * 59 + Long.hashCode(pollIntervalMs)) * 59 + Long.hashCode(pollTimeoutMs);
    }

    @Override
    public String toString() {
        // The parent's toString already starts with the runtime class name, so the output reads
        // like PollingSourceFrameworkConfig(topicProperties=...)(pollIntervalMs=5000,
        // pollTimeoutMs=5000).
        return super.toString() + "(pollIntervalMs=" + pollIntervalMs + ", pollTimeoutMs=" + pollTimeoutMs + ")";
    }
}
