/*
 * Holds the settings that one AMQP connection is built from: the URL, optional credentials, and
 * retry limits with an initial and a maximum interval between attempts. The class has no setters,
 * so each value comes either from configuration binding or from its field initializer, and each
 * initializer matches the defaultValue in its schema annotation. ConnectionManager reads the URL
 * to choose or create a shared JMS connection factory.
 */
package com.pridelia.gateway.adapter.amqp.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaFormat;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;

import net.jcip.annotations.Immutable;

/**
 * The configuration for an AMQP server connection.
 */
@Immutable
public final class AmqpServerConnection {

    /**
     * Validation rejects an empty URL. ConnectionManager also uses the URL as the key for sharing
     * one JmsConnectionFactory between connections.
     */
    @JsonPropertyDescription("The AMQP server connection URL. Contains a full connection URL with port " +
        "and/or other required details.")
    @NotEmpty
    @SuppressFBWarnings("JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private String connectionUrl;

    @JsonPropertyDescription("The username for the AMQP server connection.")
    @SuppressFBWarnings("JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private String username;

    @JsonPropertyDescription("The password for the AMQP server connection.")
    @JsonSchemaFormat("hidden")
    @SuppressFBWarnings("JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private String password;

    /**
     * Null means no limit on retries; when set, the value must be at least 1.
     */
    @Min(1)
    @JsonPropertyDescription(
        "The maximum number of retries for establishing a connection to the AMQP server. If this parameter" +
        " is not set, the attempts will be infinite."
    )
    private final Integer maximumNumberOfRetries = null;

    /**
     * With the defaults, waits start at 5 ms and are capped at 5000 ms.
     */
    @JsonProperty(defaultValue = "5")
    @JsonPropertyDescription("Initial retry interval in milli seconds. " +
        "It will increase exponentially with each retry until `retryIntervalMax` is reached.")
    @Min(1)
    private final Integer initialRetryIntervalMs = 5;

    @JsonProperty(defaultValue = "5000")
    @JsonPropertyDescription("Maximum retry interval in milli seconds.")
    @Min(1)
    private final Integer maxRetryIntervalMs = 5000;

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Integer getMaximumNumberOfRetries() {
        return maximumNumberOfRetries;
    }

    public Integer getInitialRetryIntervalMs() {
        return initialRetryIntervalMs;
    }

    public Integer getMaxRetryIntervalMs() {
        return maxRetryIntervalMs;
    }
}
