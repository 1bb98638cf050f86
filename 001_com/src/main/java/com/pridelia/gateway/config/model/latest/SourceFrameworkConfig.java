/*
 * Holds the publication settings shared by source services: topic properties, an optional chain of
 * payload converters, an optional custom publisher, the retry count and interval for failed
 * publications, and the delta flag. Jackson reads and writes the private fields directly, and the
 * field initializers give the defaults. Under NON_NULL inclusion, an unset converter list and
 * custom publisher are left out of the written JSON. The class is open for extension, so equals
 * goes through canEqual and toString uses the runtime class name, which lets
 * PollingSourceFrameworkConfig build on both.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.List;
import java.util.Objects;

/**
 * Framework configuration of a source service (or of the source part of a hybrid service).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SourceFrameworkConfig implements FrameworkConfig {

    /**
     * Default value of {@link #publicationRetries}.
     */
    public static final int DEFAULT_PUBLICATION_RETRIES = 5;

    /**
     * Default value of {@link #retryIntervalMs}.
     */
    public static final long DEFAULT_RETRY_INTERVAL_MS = 5000L;

    @JsonPropertyDescription("Properties of the Diffusion topics created by the service")
    private TopicPropertiesConfig topicProperties = new TopicPropertiesConfig();

    @JsonPropertyDescription("Payload converters applied in sequence to the published values")
    private List<PayloadConverterConfiguration> payloadConverters;

    @JsonPropertyDescription("Custom publisher that receives the updates of the service")
    private CustomPublisherConfig customPublisher;

    @JsonProperty(defaultValue = "5")
    @JsonPropertyDescription("Number of retries of a publication that failed with a transient error")
    private int publicationRetries = DEFAULT_PUBLICATION_RETRIES;

    @JsonProperty(defaultValue = "5000")
    @JsonPropertyDescription("Interval in milliseconds between publication retries")
    private long retryIntervalMs = DEFAULT_RETRY_INTERVAL_MS;

    @JsonProperty(defaultValue = "false")
    @JsonPropertyDescription("Whether deltas are suppressed when streaming updates")
    private boolean suppressDeltas;

    /**
     * Used when deserializing.
     */
    public SourceFrameworkConfig() {
    }

    public TopicPropertiesConfig getTopicProperties() {
        return topicProperties;
    }

    public List<PayloadConverterConfiguration> getPayloadConverters() {
        return payloadConverters;
    }

    public CustomPublisherConfig getCustomPublisher() {
        return customPublisher;
    }

    public int getPublicationRetries() {
        return publicationRetries;
    }

    public long getRetryIntervalMs() {
        return retryIntervalMs;
    }

    public boolean getSuppressDeltas() {
        return suppressDeltas;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SourceFrameworkConfig)) return false;
        final SourceFrameworkConfig other = (SourceFrameworkConfig) o;
        // Asks the other object's canEqual, so comparing with a subclass instance such as
        // PollingSourceFrameworkConfig also returns false from this side.
        if (!other.canEqual(this)) return false;
        return Objects.equals(topicProperties, other.topicProperties)
            && Objects.equals(payloadConverters, other.payloadConverters)
            && Objects.equals(customPublisher, other.customPublisher)
            && publicationRetries == other.publicationRetries
            && retryIntervalMs == other.retryIntervalMs
            && suppressDeltas == other.suppressDeltas;
    }

    protected boolean canEqual(Object other) {
        return other instanceof SourceFrameworkConfig;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the primitives and accepts the null list and publisher, which keeps
        // the hash consistent with the null-safe equals above.
        return Objects.hash(topicProperties, payloadConverters, customPublisher, publicationRetries,
            retryIntervalMs, suppressDeltas);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(topicProperties=" + topicProperties
            + ", payloadConverters=" + payloadConverters + ", customPublisher=" + customPublisher
            + ", publicationRetries=" + publicationRetries + ", retryIntervalMs=" + retryIntervalMs
            + ", suppressDeltas=" + suppressDeltas + ")";
    }
}
