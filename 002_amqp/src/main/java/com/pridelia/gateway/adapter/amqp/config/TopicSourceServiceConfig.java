/*
 * Adds a durable-subscription flag to the base source settings; the topic poller config extends
 * this class.
 */
package com.pridelia.gateway.adapter.amqp.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import net.jcip.annotations.NotThreadSafe;

/**
 * Configuration for AMQP topic source services.
 */
@NotThreadSafe
public class TopicSourceServiceConfig extends BaseSourceServiceConfig {

    @JsonProperty(defaultValue = "false")
    @JsonPropertyDescription("A boolean value to specify whether to create a durable subscription"
                             + " on the configured AMQP topic.")
    private final Boolean durable = false;

    /**
     * Returns the boxed flag, which is false unless the input sets it.
     */
    public Boolean isDurable() {
        return durable;
    }
}
