/*
 * Holds the settings applied to the Diffusion topics a service creates: type, persistence policy,
 * time series options, publishing flags and a map of further properties by name. Jackson fills the
 * private fields directly and writes only the non-null ones. When the JSON omits them, the field
 * initializers make SESSION the persistence policy and an empty map the additional properties. The
 * class is final, so equals needs no canEqual step.
 */
package com.pridelia.gateway.config.model.latest;

import com.pridelia.gateway.framework.TopicProperties.PersistencePolicy;
import com.pridelia.gateway.framework.TopicType;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Properties of the Diffusion topics a service creates.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class TopicPropertiesConfig {

    /**
     * Null unless configured, and then left out of the written JSON under NON_NULL.
     */
    @JsonPropertyDescription("Type of the topic. If not set, the type chosen by the application is used.")
    private TopicType topicType;

    @JsonProperty(defaultValue = "SESSION")
    @JsonPropertyDescription("Persistence policy of the topic")
    private PersistencePolicy persistencePolicy = PersistencePolicy.SESSION;

    @JsonProperty(defaultValue = "false")
    @JsonPropertyDescription("Whether the topic is a time series topic")
    private boolean timeSeries;

    /**
     * Kept as text; nothing in this class parses or checks the range.
     */
    @JsonPropertyDescription("Range of events retained by a time series topic")
    private String timeSeriesRetainedRange;

    @JsonPropertyDescription("Range of events a time series topic sends to new subscribers")
    private String timeSeriesSubscriptionRange;

    @JsonProperty(defaultValue = "false")
    @JsonPropertyDescription("Whether only values (no deltas) are published")
    private boolean publishValuesOnly;

    @JsonProperty(defaultValue = "false")
    @JsonPropertyDescription("Whether the topic keeps no value")
    private boolean dontRetainValue;

    /**
     * Collections.emptyMap() is immutable, so a caller cannot add entries through the getter while
     * the default is in place.
     */
    @JsonPropertyDescription("Further Diffusion topic properties, by property name")
    private Map<String, String> additionalProperties = Collections.emptyMap();

    public TopicType getTopicType() {
        return topicType;
    }

    public PersistencePolicy getPersistencePolicy() {
        return persistencePolicy;
    }

    public boolean isTimeSeries() {
        return timeSeries;
    }

    public String getTimeSeriesRetainedRange() {
        return timeSeriesRetainedRange;
    }

    public String getTimeSeriesSubscriptionRange() {
        return timeSeriesSubscriptionRange;
    }

    public boolean isPublishValuesOnly() {
        return publishValuesOnly;
    }

    public boolean isDontRetainValue() {
        return dontRetainValue;
    }

    /**
     * @return the additional properties, never null
     */
    public Map<String, String> getAdditionalProperties() {
        // The field can still become null, for instance from an explicit JSON null, so the getter
        // substitutes an empty map.
        return additionalProperties == null ? Collections.emptyMap() : additionalProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TopicPropertiesConfig)) return false;
        final TopicPropertiesConfig other = (TopicPropertiesConfig) o;
        // Compares the map through getAdditionalProperties, so a null map and an empty map count
        // as equal; hashCode uses the same getter to stay consistent with this.
        return topicType == other.topicType
            && persistencePolicy == other.persistencePolicy
            && timeSeries == other.timeSeries
            && Objects.equals(timeSeriesRetainedRange, other.timeSeriesRetainedRange)
            && Objects.equals(timeSeriesSubscriptionRange, other.timeSeriesSubscriptionRange)
            && publishValuesOnly == other.publishValuesOnly
            && dontRetainValue == other.dontRetainValue
            && Objects.equals(getAdditionalProperties(), other.getAdditionalProperties());
    }

    @Override
    public int hashCode() {
        return Objects.hash(topicType, persistencePolicy, timeSeries, timeSeriesRetainedRange,
            timeSeriesSubscriptionRange, publishValuesOnly, dontRetainValue, getAdditionalProperties());
    }

    @Override
    public String toString() {
        // Prints the raw map field, so a null map shows as null here even though equals treats it
        // as empty.
        return "TopicPropertiesConfig(topicType=" + topicType + ", persistencePolicy=" + persistencePolicy
            + ", timeSeries=" + timeSeries + ", timeSeriesRetainedRange=" + timeSeriesRetainedRange
            + ", timeSeriesSubscriptionRange=" + timeSeriesSubscriptionRange
            + ", publishValuesOnly=" + publishValuesOnly + ", dontRetainValue=" + dontRetainValue
            + ", additionalProperties=" + additionalProperties + ")";
    }
}
