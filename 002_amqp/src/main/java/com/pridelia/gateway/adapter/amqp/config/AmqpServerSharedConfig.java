/*
 * Wraps one AmqpServerConnection as shared configuration.
 */
package com.pridelia.gateway.adapter.amqp.config;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * Shared configuration which contains the AMQP server connection details.
 */
public final class AmqpServerSharedConfig {

    /**
     * Starts as an empty instance, so the getter returns a non-null object when the input omits
     * this section.
     */
    @JsonPropertyDescription("The configuration for AMQP server connection.")
    private final AmqpServerConnection amqpServerConnection = new AmqpServerConnection();

    public AmqpServerConnection getAmqpServerConnection() {
        return amqpServerConnection;
    }
}
