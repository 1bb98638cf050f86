/*
 * Holds the settings of one Kafka source service as Jackson reads them from JSON. The annotations
 * also feed JSON schema generation (descriptions, minLength) and bean validation limits. Fields
 * with initializers keep those defaults when a property is absent from the input, while
 * kafkaTopics, keyType, valueType and payloadConvertorName stay null. The class has getters and no
 * setters. equals and hashCode fold in every field together with the superclass state, so two
 * configurations compare by content.
 */
package com.pridelia.gateway.adapter.kafka.model;

import com.pridelia.gateway.framework.UpdateMode;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInt;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import net.jcip.annotations.NotThreadSafe;

/**
 * Configuration for a Kafka source service.
 */
@NotThreadSafe
public final class SourceServiceConfiguration extends ServiceConfiguration {

    /**
     * Default consumer group id, used whenever the input omits it, so every configuration that
     * omits it ends up with this same value.
     */
    static final String DEFAULT_GROUP_ID = "Diffusion_Kafka_Adapter_ConsumerGroup";
    /**
     * With Kafka topic 'orders' and partition 2, the placeholders in this default resolve to the
     * Diffusion path 'orders/2'.
     */
    static final String DEFAULT_DIFFUSION_TOPIC_PATTERN = "${topic}/${partition}";
    /**
     * Half a second, matching the "500" default declared on the field below.
     */
    static final long DEFAULT_POLL_TIMEOUT_MS = 500L;

    public static final String KAFKA_TOPICS_PROPERTY = "kafkaTopics";
    public static final String KAFKA_KEY_TYPE_PROPERTY = "keyType";
    public static final String KAFKA_VALUE_TYPE_PROPERTY = "valueType";
    public static final String PAYLOAD_CONVERTOR_NAME = "payloadConvertor";
    public static final String HEADERS = "headers";

    @JsonProperty(KAFKA_TOPICS_PROPERTY)
    @JsonPropertyDescription("List of Kafka topics or a regular expression for subscription.")
    private List<String> kafkaTopics;

    /**
     * Selects how kafkaTopics is read, as topic names or as a regular expression, per the
     * description; false when omitted.
     */
    @JsonProperty(defaultValue = "false")
    @JsonPropertyDescription("Flag to specify if the subscription is for Kafka topic pattern")
    private final Boolean regexSubscription = false;

    @JsonProperty(PAYLOAD_CONVERTOR_NAME)
    @Deprecated
    @JsonPropertyDescription("This property is deprecated. From 2.0 version of the adapter, payload converters " +
        "should be configured as part of framework configuration.")
    private String payloadConvertorName;

    /**
     * The minLength of 1 in the generated schema marks an empty group id as invalid; the
     * initializer supplies the default when the property is absent.
     */
    @JsonProperty(defaultValue = DEFAULT_GROUP_ID)
    @JsonPropertyDescription("A unique string that identifies the consumer group for Kafka consumers created for the service")
    @JsonSchemaInject(
        ints = @JsonSchemaInt(
            path ="minLength",
            value = 1
        )
    )
    private String consumerGroupId = DEFAULT_GROUP_ID;


    @JsonProperty(defaultValue = "1")
    @JsonPropertyDescription("Number of Kafka consumers to be created for the service")
    @Min(value = 1) 
    private Integer consumerCount = 1;

    /**
     * No initializer, so this is null unless the input sets keyType; valueType below behaves the
     * same way.
     */
    @JsonProperty(KAFKA_KEY_TYPE_PROPERTY)
    @JsonPropertyDescription("Data type of 'key' for this Kafka topics subscription")
    private MessageType keyType;

    @JsonProperty(KAFKA_VALUE_TYPE_PROPERTY)
    @JsonPropertyDescription("Data type of 'value' for this Kafka topics subscription")
    private MessageType valueType;

    /**
     * Schema minLength 1 marks an empty pattern as invalid; the default applies when the property
     * is absent.
     */
    @JsonProperty(defaultValue = DEFAULT_DIFFUSION_TOPIC_PATTERN)
    @JsonPropertyDescription("Diffusion topic pattern to use to create/publish to Diffusion topics. The pattern can contain " +
        "${topic}, ${key} and ${partition} which will be replaced by Kafka topic, key and partition value respectively. " +
        "For e.g: If this configuration's value is: 'diffusion/${topic}/${key}/${partition}', " +
        "Kafka topic is 'sampleTopic', key is 'key' and partition is 0, resulting diffusion topic created will be 'diffusion/sampleTopic/key/0'")
    @JsonSchemaInject(
        ints = @JsonSchemaInt(
            path ="minLength",
            value = 1
        )
    )
    private String diffusionTopicPattern = DEFAULT_DIFFUSION_TOPIC_PATTERN;

    /**
     * When true, a Kafka topic named 'a.b-c_d' would contribute 'a/b/c/d' to the Diffusion path,
     * per the description; when false the name is used unchanged.
     */
    @JsonProperty(defaultValue = "false")
    @JsonPropertyDescription("Kafka supports use of '.', '-' and '_' characters in its topic name. If Kafka topic name is to be used in created " +
        "Diffusion topic name, such characters can be used as they are, or, a Diffusion topic hierarchy can be created by replacing such chars " +
        "with '/'. This flag can be set to true, if a hierarchical Diffusion topic name should be created from Kafka topic.")
    private Boolean createTopicHierarchy = false;

    @JsonProperty(HEADERS)
    @JsonPropertyDescription("This property is deprecated. From 2.0 version of the adapter, headers should be configured as " +
        "part of 'DefaultConsumerRecordToJsonConverter' payload converter configuration in the framework configuration.")
    private final List<String> headers = Collections.emptyList();

    @JsonProperty(defaultValue = "500")
    @JsonPropertyDescription("Kafka consumer poll timeout in milliseconds.")
    @Min(value = 1)
    @Max(value = Long.MAX_VALUE)
    private Long pollTimeoutMs = DEFAULT_POLL_TIMEOUT_MS;

    /**
     * STREAMING when the property is omitted.
     */
    @JsonProperty(defaultValue = "STREAMING")
    @JsonPropertyDescription("Update mode used when publishing data to Diffusion topic")
    private final UpdateMode updateMode = UpdateMode.STREAMING;

    /**
     * Callers must check for IGNORE before asking for a selector, because IGNORE.toTopicSelector
     * throws IllegalStateException. For the path 'orders/123', REMOVE_DESCENDANTS yields
     * '?\Qorders/123\E/', since Pattern.quote wraps the path in \Q...\E so that its characters
     * match literally.
     */
    @JsonProperty(defaultValue = "IGNORE")
    @JsonPropertyDescription(
        "Action to take when a Kafka tombstone (a record with a null value) is consumed. " +
        "IGNORE takes no action. " +
        "REMOVE_TOPIC removes only the Diffusion topic the record's key resolves to. " +
        "REMOVE_DESCENDANTS removes the topics beneath it, leaving it in place. " +
        "REMOVE_BRANCH removes it together with everything beneath it. " +
        "For e.g: if the key resolves to 'orders/123', and 'orders/123/items' and " +
        "'orders/123/items/45' also exist, REMOVE_TOPIC removes only 'orders/123', " +
        "REMOVE_DESCENDANTS removes the two beneath it, and REMOVE_BRANCH removes all three."
    )
    private final TombstoneAction tombstoneAction = TombstoneAction.IGNORE;

    /**
     * Returns the bound list itself rather than a copy, or null when kafkaTopics was absent.
     */
    public List<String> getKafkaTopics() {
        return kafkaTopics;
    }

    public Boolean isRegexSubscription() {
        return regexSubscription;
    }

    @Deprecated
    public String getPayloadConvertorName() {
        return payloadConvertorName;
    }

    public String getConsumerGroupId() {
        return consumerGroupId;
    }

    public Integer getConsumerCount() {
        return consumerCount;
    }

    public MessageType getKeyType() {
        return keyType;
    }

    public MessageType getValueType() {
        return valueType;
    }

    public String getDiffusionTopicPattern() {
        return diffusionTopicPattern;
    }

    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    public List<String> getHeaders() {
        return headers;
    }

    public Long getPollTimeoutMs() {
        return pollTimeoutMs;
    }

    public Boolean getCreateTopicHierarchy() {
        return createTopicHierarchy;
    }

    public UpdateMode getUpdateMode() {
        return updateMode;
    }

    public TombstoneAction getTombstoneAction() {
        return tombstoneAction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, and because the class is final no subclass can make the
        // comparison asymmetric.
        if (!(o instanceof SourceServiceConfiguration)) return false;
        // Superclass state is compared first, so any difference in the inherited configuration
        // makes the two unequal.
        if (!super.equals(o)) return false;
        SourceServiceConfiguration that = (SourceServiceConfiguration) o;
        // Enum fields compare by identity because each constant is a single instance; boxed and
        // reference fields go through Objects.equals, so two nulls count as equal.
        return Objects.equals(kafkaTopics, that.kafkaTopics) &&
            Objects.equals(regexSubscription, that.regexSubscription) &&
            Objects.equals(payloadConvertorName, that.payloadConvertorName) &&
            Objects.equals(consumerGroupId, that.consumerGroupId) &&
            Objects.equals(consumerCount, that.consumerCount) &&
            keyType == that.keyType &&
            valueType == that.valueType &&
            Objects.equals(diffusionTopicPattern, that.diffusionTopicPattern) &&
            Objects.equals(createTopicHierarchy, that.createTopicHierarchy) &&
            Objects.equals(headers, that.headers) &&
            Objects.equals(pollTimeoutMs, that.pollTimeoutMs) &&
            updateMode == that.updateMode &&
            tombstoneAction == that.tombstoneAction;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, plus the superclass hash, so equal
        // configurations hash alike; a field added to one method must be added to the other.
        return Objects.hash(
            super.hashCode(),
            kafkaTopics,
            regexSubscription,
            payloadConvertorName,
            consumerGroupId,
            consumerCount,
            keyType,
            valueType,
            diffusionTopicPattern,
            createTopicHierarchy,
            headers,
            pollTimeoutMs,
            updateMode,
            tombstoneAction
        );
    }
}
