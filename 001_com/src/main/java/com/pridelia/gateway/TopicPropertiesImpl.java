/*
 * Immutable set of topic settings: value type, time-series flag and ranges, persistence policy,
 * publish and retain flags, and free-form additional properties. Each with* method returns a new
 * instance that copies every field except the one it replaces, so a configuration is built by
 * chaining calls from the default constructor. The additional-properties map is copied when an
 * instance is constructed and again on each read, so no caller holds the stored map. Equality,
 * hashing and toString cover the same eight fields, although toString omits the ranges for topics
 * that are not time series.
 */
package com.pridelia.gateway;

import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.TopicType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Immutable {@link TopicProperties} provides information about a topic you wish to add to the Diffusion server.
 */
@Immutable
public final class TopicPropertiesImpl implements TopicProperties {

    /**
     * JSON by default; withTopicType rejects null, but the full constructor does not check.
     */
    private final TopicType topicType;
    private final boolean isTimeSeries;
    /**
     * SESSION by default; withPersistencePolicy rejects null.
     */
    private final PersistencePolicy persistencePolicy;
    /**
     * Free text with no validation; null by default, and toString prints it only for time-series
     * topics.
     */
    private final String timeSeriesRetainedRange;
    private final String timeSeriesSubscriptionRange;
    private final boolean publishValuesOnly;
    private final boolean dontRetainValue;
    /**
     * A private HashMap copy, except for the default empty map; it is never returned directly.
     */
    private final Map<String, String> additionalProperties;

    /**
     * Default constructor, initiates default value of all arguments.
     */
    public TopicPropertiesImpl() {
        // Defaults: a JSON topic, not time series, SESSION persistence, no ranges, both flags
        // false and no additional properties.
        topicType = TopicType.JSON;
        isTimeSeries = false;
        persistencePolicy = PersistencePolicy.SESSION;
        timeSeriesRetainedRange = null;
        timeSeriesSubscriptionRange = null;
        publishValuesOnly = false;
        dontRetainValue = false;
        // The empty map is immutable, but getAdditionalProperties copies it, so callers never see
        // that.
        additionalProperties = Collections.emptyMap();
    }

    /**
     * Construct instance with all values given.
     *
     * @param topicType                  the type of the data published to the topic.
     * @param isTimeSeries               whether the topic is a time series topic.
     * @param persistencePolicy          the topic persistence policy.
     * @param timeSeriesRetainedRange    the event range in time series topics to be retained by the Diffusion server.
     * @param timeSeriesSubscriptionRange the event range of values the time series topic delivers to new subscribers.
     * @param publishValuesOnly          whether only values are published on a topic (see documentation
     *                                   {@link TopicProperties#publishValuesOnly()}.
     * @param dontRetainValue            whether to keep the topic values constantly empty (see documentation
     *                                   {@link TopicProperties#dontRetainValue()}.
     * @param additionalProperties       additional topic properties.
     */
    public TopicPropertiesImpl(
        final TopicType topicType,
        final boolean isTimeSeries,
        final PersistencePolicy persistencePolicy,
        final String timeSeriesRetainedRange,
        final String timeSeriesSubscriptionRange,
        final boolean publishValuesOnly,
        final boolean dontRetainValue,
        final Map<String, String> additionalProperties) {
        this.topicType = topicType;
        this.isTimeSeries = isTimeSeries;
        this.persistencePolicy = persistencePolicy;
        this.timeSeriesRetainedRange = timeSeriesRetainedRange;
        this.timeSeriesSubscriptionRange = timeSeriesSubscriptionRange;
        this.publishValuesOnly = publishValuesOnly;
        this.dontRetainValue = dontRetainValue;
        // Copying detaches this instance from the caller's map; a null map makes the HashMap
        // constructor throw NullPointerException, which is why withAdditionalProperties
        // substitutes an empty map.
        this.additionalProperties = new HashMap<>(additionalProperties);
    }

    @Override
    public TopicType getTopicType() {
        return topicType;
    }

    @Override
    public boolean isTimeSeries() {
        return isTimeSeries;
    }

    @Override
    public PersistencePolicy getPersistencePolicy() {
        return persistencePolicy;
    }

    @Override
    public String getTimeSeriesRetainedRange() {
        return timeSeriesRetainedRange;
    }

    @Override
    public String getTimeSeriesSubscriptionRange() {
        return timeSeriesSubscriptionRange;
    }

    @Override
    public boolean publishValuesOnly() {
        return publishValuesOnly;
    }

    @Override
    public boolean dontRetainValue() {
        return dontRetainValue;
    }

    @Override
    public Map<String, String> getAdditionalProperties() {
        // Returns a fresh mutable copy on each call; changes to it do not affect this instance.
        return new HashMap<>(additionalProperties);
    }

    @Override
    public TopicProperties withTopicType(final TopicType topicType) {

        // Rejecting null here keeps the chained form from silently storing a null type.
        Objects.requireNonNull(topicType, "'topicType' is null");

        // Passes this instance's own map; the constructor copies it, so the two instances never
        // share a map.
        return new TopicPropertiesImpl(
            topicType,
            isTimeSeries,
            persistencePolicy,
            timeSeriesRetainedRange,
            timeSeriesSubscriptionRange,
            publishValuesOnly,
            dontRetainValue,
            additionalProperties);
    }

    @Override
    public TopicProperties withTimeSeries(final boolean isTimeSeries) {

        // Only the flag changes; ranges set earlier are kept even when the flag becomes false.
        return new TopicPropertiesImpl(
            topicType,
            isTimeSeries,
            persistencePolicy,
            timeSeriesRetainedRange,
            timeSeriesSubscriptionRange,
            publishValuesOnly,
            dontRetainValue,
            additionalProperties);
    }

    @Override
    public TopicProperties withPersistencePolicy(final PersistencePolicy persistencePolicy) {

        Objects.requireNonNull(persistencePolicy, "'persistencePolicy' is null");

        return new TopicPropertiesImpl(
            topicType,
            isTimeSeries,
            persistencePolicy,
            timeSeriesRetainedRange,
            timeSeriesSubscriptionRange,
            publishValuesOnly,
            dontRetainValue,
            additionalProperties);
    }

    @Override
    public TopicProperties withTimeSeriesRetainedRange(final String timeSeriesRetainedRange) {

        // Null or blank values are accepted as they are.
        return new TopicPropertiesImpl(
            topicType,
            isTimeSeries,
            persistencePolicy,
            timeSeriesRetainedRange,
            timeSeriesSubscriptionRange,
            publishValuesOnly,
            dontRetainValue,
            additionalProperties);
    }

    @Override
    public TopicProperties withTimeSeriesSubscriptionRange(final String timeSeriesSubscriptionRange) {

        return new TopicPropertiesImpl(
            topicType,
            isTimeSeries,
            persistencePolicy,
            timeSeriesRetainedRange,
            timeSeriesSubscriptionRange,
            publishValuesOnly,
            dontRetainValue,
            additionalProperties);
    }

    @Override
    public TopicProperties withPublishValuesOnly(final boolean isPublishValuesOnly) {

        return new TopicPropertiesImpl(
            topicType,
            isTimeSeries,
            persistencePolicy,
            timeSeriesRetainedRange,
            timeSeriesSubscriptionRange,
            isPublishValuesOnly,
            dontRetainValue,
            additionalProperties);
    }

    @Override
    public TopicProperties withDontRetainValue(final boolean isDontRetainValue) {

        return new TopicPropertiesImpl(
            topicType,
            isTimeSeries,
            persistencePolicy,
            timeSeriesRetainedRange,
            timeSeriesSubscriptionRange,
            publishValuesOnly,
            isDontRetainValue,
            additionalProperties);
    }

    @Override
    public TopicProperties withAdditionalProperties(final Map<String, String> properties) {

        // Replaces the whole map rather than merging: with {A=1} stored,
        // withAdditionalProperties({B=2}) yields {B=2}, and null yields an empty map.
        return new TopicPropertiesImpl(
            topicType,
            isTimeSeries,
            persistencePolicy,
            timeSeriesRetainedRange,
            timeSeriesSubscriptionRange,
            publishValuesOnly,
            dontRetainValue,
            properties == null ? Collections.emptyMap() : properties);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TopicPropertiesImpl)) {
            return false;
        }
        final TopicPropertiesImpl that = (TopicPropertiesImpl) o;
        // Enums are compared by identity; strings and the map by value, and HashMap equality
        // ignores entry order.
        return isTimeSeries == that.isTimeSeries &&
            publishValuesOnly == that.publishValuesOnly &&
            dontRetainValue == that.dontRetainValue &&
            topicType == that.topicType &&
            persistencePolicy == that.persistencePolicy &&
            Objects.equals(timeSeriesRetainedRange, that.timeSeriesRetainedRange) &&
            Objects.equals(timeSeriesSubscriptionRange, that.timeSeriesSubscriptionRange) &&
            Objects.equals(additionalProperties, that.additionalProperties);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal instances hash alike.
        return Objects.hash(topicType,
            isTimeSeries,
            persistencePolicy,
            timeSeriesRetainedRange,
            timeSeriesSubscriptionRange,
            publishValuesOnly,
            dontRetainValue,
            additionalProperties);
    }

    @Override
    public String toString() {
        // 200 is only an initial capacity; the builder grows as needed.
        final StringBuilder sb = new StringBuilder(200);
        sb.append("TopicProperties[")
            .append("topicType=").append(topicType)
            .append(", isTimeSeries=").append(isTimeSeries)
            .append(", persistencePolicy=").append(persistencePolicy);

        // Two instances that are not time series and differ only in their ranges print
        // identically, even though equals treats them as different.
        if (isTimeSeries) {
            sb.append(", timeSeriesRetainedRange='").append(timeSeriesRetainedRange).append('\'')
                .append(", timeSeriesSubscriptionRange='").append(timeSeriesSubscriptionRange).append('\'');
        }

        sb.append(", publishValuesOnly=").append(publishValuesOnly)
            .append(", dontRetainValue=").append(dontRetainValue)
            .append(", additionalProperties=").append(additionalProperties)
            .append(']');
        return sb.toString();
    }

}
