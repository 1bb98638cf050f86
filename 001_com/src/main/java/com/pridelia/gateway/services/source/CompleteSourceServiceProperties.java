/*
 * Holds the final settings for one source service: topic type, payload converter, update mode,
 * persistence policy, time-series settings, value flags and extra topic properties. The
 * constructor rejects a null topic type, update mode or persistence policy with
 * NullPointerException. It accepts a null converter and null time-series range strings. The
 * extra-properties map is copied on construction and handed out only as a read-only view, so
 * neither the caller's map nor a reader can change the stored entries.
 */
package com.pridelia.gateway.services.source;

import com.pridelia.gateway.InternalPayloadConverter;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.UpdateMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents complete source service properties that are a combination of various configs supplied by the application
 * and user who configures the gateway.
 */

@Immutable
public final class CompleteSourceServiceProperties<I, O> {

    private final TopicType topicType;
    private final InternalPayloadConverter<I, O> internalPayloadConverter;
    private final UpdateMode updateMode;
    private final TopicProperties.PersistencePolicy persistencePolicy;
    private final boolean isTimeSeries;
    private final String timeSeriesRetainedRange;
    private final String timeSeriesSubscriptionRange;
    private final boolean publishValuesOnly;
    private final boolean dontRetainValue;
    private final Map<String, String> additionalProperties;

    public CompleteSourceServiceProperties(TopicType topicType,
                                           InternalPayloadConverter<I, O> internalPayloadConverter,
                                           UpdateMode updateMode,
                                           TopicProperties.PersistencePolicy persistencePolicy,
                                           boolean timeSeries,
                                           String timeSeriesRetainedRange,
                                           String timeSeriesSubscriptionRange,
                                           boolean publishValuesOnly,
                                           boolean dontRetainValue,
                                           Map<String, String> additionalProperties) {
        this.topicType = Objects.requireNonNull(topicType, "'topicType' is null");
        // Not null-checked, so getPayloadConverter may return null.
        this.internalPayloadConverter = internalPayloadConverter;
        this.updateMode = Objects.requireNonNull(updateMode, "'updateMode' is null");
        this.persistencePolicy = Objects.requireNonNull(persistencePolicy, "'persistencePolicy' is null");
        this.isTimeSeries = timeSeries;
        this.timeSeriesRetainedRange = timeSeriesRetainedRange;
        this.timeSeriesSubscriptionRange = timeSeriesSubscriptionRange;
        this.publishValuesOnly = publishValuesOnly;
        this.dontRetainValue = dontRetainValue;
        // Copying keeps later changes to the caller's map out of this object. A null map makes the
        // HashMap constructor throw NullPointerException.
        this.additionalProperties = new HashMap<>(additionalProperties);
    }

    public InternalPayloadConverter<I, O> getPayloadConverter() {
        return internalPayloadConverter;
    }

    public TopicType getTopicType() {
        return topicType;
    }

    public UpdateMode getUpdateMode() {
        return updateMode;
    }

    public TopicProperties.PersistencePolicy getPersistencePolicy() {
        return persistencePolicy;
    }

    public boolean isTimeSeries() {
        return isTimeSeries;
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

    public Map<String, String> getAdditionalProperties() {
        // Each call wraps the private copy in a new unmodifiable view, and any write attempt
        // through it throws UnsupportedOperationException.
        return Collections.unmodifiableMap(additionalProperties);
    }
}
