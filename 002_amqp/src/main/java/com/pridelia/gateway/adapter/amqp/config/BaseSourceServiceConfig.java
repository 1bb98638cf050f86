/*
 * Common settings for AMQP consumers: which queue or topic to read, how to name the resulting
 * Diffusion topics, an optional selector, the no-local flag and the acknowledgement mode. Queue
 * and topic configs extend this class, and the poller configs extend those, each adding only its
 * own fields. The server connection is the only value that code sets, through the
 * AmqpServiceConfig setter. The other fields have no setters and come from configuration binding
 * or their field initializers.
 */
package com.pridelia.gateway.adapter.amqp.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInt;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.validation.constraints.NotEmpty;

import net.jcip.annotations.NotThreadSafe;

/**
 * Base configuration for source services built on top
 * of the Apache Qpid library.
 */
@NotThreadSafe
public class BaseSourceServiceConfig implements AmqpServiceConfig {
    /**
     * Null until setAmqpServerConnection runs or the input supplies it.
     */
    @JsonPropertyDescription("The configuration for AMQP server connection.")
    @SuppressFBWarnings(value = {"UWF_UNWRITTEN_FIELD"})
    private AmqpServerConnection amqpServerConnection;

    /**
     * Required and validated as non-empty, since every consumer needs a source to read from.
     */
    @JsonProperty(required = true)
    @JsonPropertyDescription("The name of the AMQP source (queue or topic) from which to consume messages.")
    @NotEmpty
    @SuppressFBWarnings(value = {"UWF_UNWRITTEN_FIELD"})
    private String sourceName;

    /**
     * The injected minLength rejects an empty template in the schema, while an omitted template
     * stays null.
     */
    @JsonPropertyDescription("The Diffusion topic template to use for creating Diffusion topics. The template " +
        "can include any message headers, such as '${JMSDestination}', or user-specified property keys, such as " +
        "'${aCustomPropertyKey}', as placeholders. The placeholder for a message header will be replaced with the " +
        "corresponding header value retrieved from the AMQP message, and the placeholder for a property will be " +
        "replaced with the value of the specified property key. For example, if this configuration's value is " +
        "'queue/${JMSDestination}/${location}', the 'JMSDestination' value is 'country', and the property key 'location' " +
        "has the value 'london' in a message, the resulting Diffusion topic will be 'queue/country/london'. If such " +
        "placeholders are included in the template, a new Diffusion topic will be created for each message, which " +
        "may introduce overhead during message processing. If this parameter is not specified, the value of " +
        "'sourceName' will be used instead. If the value of a specified property key is not found or is empty, " +
        "the service will fail to process the message and will be paused.")
    @JsonSchemaInject(ints = {@JsonSchemaInt(path = "minLength", value = 1)})
    @SuppressFBWarnings(value = {"UWF_UNWRITTEN_FIELD"})
    private String diffusionTopicTemplate;

    /**
     * Stays null when omitted.
     */
    @JsonPropertyDescription("An optional SQL-like expression used to filter messages based on their properties. "
        + "The selector determines which messages are delivered to the consumer. "
        + "Only messages that match the specified condition will be received. "
        + "e.g; 'priority > 5 AND color = 'red''")
    @SuppressFBWarnings(value = {"UWF_UNWRITTEN_FIELD"})
    private String messageSelector;

    /**
     * Defaults to false, so a consumer also receives messages sent over its own connection unless
     * this is enabled.
     */
    @JsonProperty(defaultValue = "false")
    @JsonPropertyDescription("A boolean value to specify whether to inhibit the delivery of messages published"
        + " through its own connection.")
    private final Boolean noLocal = false;

    /**
     * Defaults to AUTO_ACKNOWLEDGE, whose code is 1.
     */
    @JsonProperty(defaultValue = "AUTO_ACKNOWLEDGE")
    @JsonPropertyDescription(
        "The acknowledgement mode used to confirm the processing of messages."
    )
    private final AcknowledgeMode acknowledgeMode = AcknowledgeMode.AUTO_ACKNOWLEDGE;

    @Override
    public AmqpServerConnection getAmqpServerConnection() {
        return amqpServerConnection;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getDiffusionTopicTemplate() {
        return diffusionTopicTemplate;
    }

    public AcknowledgeMode getAcknowledgeMode() {
        return acknowledgeMode;
    }

    public String getMessageSelector() {
        return messageSelector;
    }

    public Boolean getNoLocal() {
        return noLocal;
    }

    /**
     * Declared final so subclasses cannot change how the connection is stored. It is the only code
     * in this class that writes the field.
     */
    @Override
    public final void setAmqpServerConnection(AmqpServerConnection amqpServerConnection) {
        this.amqpServerConnection = amqpServerConnection;
    }

    /*
     * Acknowledgement modes with their JMS session values.
     */
    public enum AcknowledgeMode {
        AUTO_ACKNOWLEDGE(1),
        CLIENT_ACKNOWLEDGE(2),
        DUPS_OK_ACKNOWLEDGE(3);

        /**
         * Holds the int that a JMS session expects for its acknowledge mode. getAckMode exposes
         * it; for example, CLIENT_ACKNOWLEDGE gives 2.
         */
        private final int ackMode;
        AcknowledgeMode(int ackMode) {
            this.ackMode = ackMode;
        }
        public int getAckMode() {
            return ackMode;
        }
    }
}
