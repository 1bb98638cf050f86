/*
 * Extends the shared service settings with what a sink needs to publish Kafka records: the topic
 * name pattern, an optional record key and the value message type. Jackson fills the fields, and
 * they are read only through getters, since the class has no setters. Inherited cluster settings
 * still come from meld. Three further properties are marked deprecated; getters expose them and
 * they take part in equality, but nothing else here uses them. equals and hashCode extend the
 * inherited versions with all six sink fields.
 */
package com.pridelia.gateway.adapter.kafka.model;

import com.pridelia.gateway.framework.TopicType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInt;

import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class SinkServiceConfiguration extends ServiceConfiguration {

    /**
     * With this default, a Diffusion topic 'a/b' becomes Kafka topic 'a.b', because the pattern
     * holds only the placeholder.
     */
    static final String DEFAULT_KAFKA_TOPIC_PATTERN = "${topic}";

    public static final String PAYLOAD_CONVERTOR_NAME = "payloadConvertor";

    public static final String DIFFUSION_TOPIC_TYPE = "diffusionTopicType";

    public static final String SCHEMA_FILE_PATH = "schemaFilePath";


    /**
     * The field initializer supplies the default when the property is absent from input. The
     * injected minLength of 1 rejects an empty pattern only in the schema; nothing checks it at
     * runtime.
     */
    @JsonProperty(defaultValue = DEFAULT_KAFKA_TOPIC_PATTERN)
    @JsonPropertyDescription(
        "Kafka topic pattern to use to create/publish to Kafka topics. The pattern can contain ${topic} which will " +
            "be replaced by Diffusion topic path. '/' in the Diffusion topic will be replaced by '.'. For e.g: " +
            "If this configuration's value is: 'diffusion.${topic}', Diffusion topic is " +
            "'a/b', resulting Kafka topic created will be 'diffusion.a.b'"
    )
    @JsonSchemaInject(
        ints = @JsonSchemaInt(
            path = "minLength",
            value = 1
        )
    )
    private String kafkaTopicPattern = DEFAULT_KAFKA_TOPIC_PATTERN;

    /**
     * Has no default here and stays null when not configured.
     */
    @JsonPropertyDescription(
        "Value for 'key' to be set for Kafka records created by this service. If not set, Diffusion topic path will " +
            "be used"
    )
    private String keyValue;

    /**
     * Has no default, so a configuration without valueType leaves this null.
     */
    @JsonPropertyDescription("Message type of 'value' of ProducerRecord to be published to Kafka topic.")
    private MessageType valueType;

    @JsonProperty(PAYLOAD_CONVERTOR_NAME)
    @JsonPropertyDescription(
        "This property is deprecated. From 2.0 version of the adapter, " +
            "payload converters should be configured as part of framework configuration."
    )
    @Deprecated
    private String payloadConvertorName;

    /**
     * The field is initialized to JSON. The defaultValue in the annotation only records that value
     * as metadata for the schema.
     */
    @JsonProperty(value = DIFFUSION_TOPIC_TYPE, defaultValue = "JSON")
    @JsonPropertyDescription(
        "This property is deprecated. From 2.0 version of the adapter, " +
            "Diffusion topic type is not required to be configured anymore."
    )
    @Deprecated
    private final TopicType diffusionTopicType = TopicType.JSON;

    @JsonProperty(SCHEMA_FILE_PATH)
    @JsonPropertyDescription(
        "This property is deprecated. From 2.0 version of the adapter, " +
            "schemaFilePath should be configured as part of '$JSON_to_Avro' payload converter configuration " +
            "in the framework configuration."
    )
    @Deprecated
    private String schemaFilePath;

    public String getKafkaTopicPattern() {
        return kafkaTopicPattern;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public MessageType getValueType() {
        return valueType;
    }

    @Deprecated
    public String getPayloadConvertorName() {
        return payloadConvertorName;
    }

    @Deprecated
    public TopicType getDiffusionTopicType() {
        return diffusionTopicType;
    }

    @Deprecated
    public String getSchemaFilePath() {
        return schemaFilePath;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SinkServiceConfiguration)) {
            return false;
        }
        // super.equals compares the five cluster fields. The instanceof test above ensures the
        // cast below succeeds.
        if (!super.equals(o)) {
            return false;
        }
        final SinkServiceConfiguration that = (SinkServiceConfiguration) o;
        return Objects.equals(kafkaTopicPattern, that.kafkaTopicPattern) &&
            Objects.equals(keyValue, that.keyValue) &&
            valueType == that.valueType &&
            Objects.equals(payloadConvertorName, that.payloadConvertorName) &&
            Objects.equals(schemaFilePath, that.schemaFilePath) &&
            diffusionTopicType == that.diffusionTopicType;
    }

    @Override
    public int hashCode() {
        // Folding in super.hashCode keeps the hash consistent with equals, which also compares the
        // inherited fields.
        return Objects.hash(
            super.hashCode(),
            kafkaTopicPattern,
            keyValue,
            valueType,
            payloadConvertorName,
            schemaFilePath,
            diffusionTopicType
        );
    }
}
