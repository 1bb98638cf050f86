/*
 * Adds the number of queue consumers to the base source settings; the poller config extends this
 * class.
 */
package com.pridelia.gateway.adapter.amqp.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.Min;

import net.jcip.annotations.NotThreadSafe;

/**
 * Configuration for AMQP queue source services.
 */
@NotThreadSafe
public class QueueSourceServiceConfig extends BaseSourceServiceConfig {

    /**
     * Defaults to 1, the only count that avoids round-robin splitting between consumers.
     * Validation rejects 0 or less.
     */
    @JsonPropertyDescription(
        "The number of consumers to create for consuming messages from a " +
            "queue. If more than one consumer is created, messages from the queue will be distributed " +
            "among them in a round-robin manner, which may result in messages being processed out of order."
    )
    @JsonProperty(defaultValue = "1")
    @Min(1)
    private final Integer consumerCount = 1;

    public Integer getConsumerCount() {
        return consumerCount;
    }
}
