/*
 * Adds a per-poll batch limit to the queue source settings.
 */
package com.pridelia.gateway.adapter.amqp.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.Min;

import net.jcip.annotations.NotThreadSafe;

/**
 * Configuration for AMQP queue poller services.
 */
@NotThreadSafe
public final class QueuePollerServiceConfig extends QueueSourceServiceConfig {

    /**
     * Package-private so TopicPollerServiceConfig reuses the same default. Because it is a
     * compile-time constant, the annotation can turn it into the default string "100".
     */
    static final int DEFAULT_MAX_BATCH_SIZE = 100;

    @JsonProperty(defaultValue = DEFAULT_MAX_BATCH_SIZE + "")
    @JsonPropertyDescription("Maximum number of messages a consumer should process from an AMQP queue while polling.")
    @Min(1)
    private final Integer maxBatchSize = DEFAULT_MAX_BATCH_SIZE;

    public Integer getMaxBatchSize() {
        return maxBatchSize;
    }
}
