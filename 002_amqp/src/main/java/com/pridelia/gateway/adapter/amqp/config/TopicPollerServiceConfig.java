/*
 * Adds a per-poll batch limit to the topic source settings, with the same default as the queue
 * poller.
 */
package com.pridelia.gateway.adapter.amqp.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.Min;

import net.jcip.annotations.NotThreadSafe;

/**
 * Configuration for AMQP topic poller services.
 */
@NotThreadSafe
public final class TopicPollerServiceConfig extends TopicSourceServiceConfig {

    /**
     * Both the annotation default and the initializer use
     * QueuePollerServiceConfig.DEFAULT_MAX_BATCH_SIZE, so they agree at 100.
     */
    @JsonProperty(defaultValue = QueuePollerServiceConfig.DEFAULT_MAX_BATCH_SIZE + "")
    @JsonPropertyDescription("Maximum number of messages a consumer should process from an AMQP topic while polling.")
    @Min(1)
    private final Integer maxBatchSize = QueuePollerServiceConfig.DEFAULT_MAX_BATCH_SIZE;

    public Integer getMaxBatchSize() {
        return maxBatchSize;
    }
}
