package com.dortaria.diffusion.client.topics.details;

import java.util.Map;

/**
 * The specification of a topic: its type and properties. Specifications are
 * immutable; the {@code with} methods return new ones.
 */
public interface TopicSpecification {

    /**
     * Property key for the compression policy: "off", "low", "medium" or "high".
     */
    String COMPRESSION = "COMPRESSION";

    /**
     * Property key for the conflation policy.
     */
    String CONFLATION = "CONFLATION";

    /**
     * Property key: "true" if the topic does not retain its last value.
     */
    String DONT_RETAIN_VALUE = "DONT_RETAIN_VALUE";

    /**
     * Property key for the principal that owns the topic.
     */
    String OWNER = "OWNER";

    /**
     * Property key: "false" if the topic is not persisted.
     */
    String PERSISTENT = "PERSISTENT";

    /**
     * Property key for the delivery priority of the topic's updates.
     */
    String PRIORITY = "PRIORITY";

    /**
     * Property key: "true" if only values, never deltas, are published.
     */
    String PUBLISH_VALUES_ONLY = "PUBLISH_VALUES_ONLY";

    /**
     * Property key for the removal policy of the topic.
     */
    String REMOVAL = "REMOVAL";

    /**
     * Property key for the schema of a record topic.
     */
    String SCHEMA = "SCHEMA";

    /**
     * Property key: "true" if subscribers are unsubscribed when the topic is removed.
     */
    String TIDY_ON_UNSUBSCRIBE = "TIDY_ON_UNSUBSCRIBE";

    /**
     * Property key for the value type of the events of a time series topic.
     */
    String TIME_SERIES_EVENT_VALUE_TYPE = "TIME_SERIES_EVENT_VALUE_TYPE";

    /**
     * Property key for the range of events a time series topic retains.
     */
    String TIME_SERIES_RETAINED_RANGE = "TIME_SERIES_RETAINED_RANGE";

    /**
     * Property key for the range of events sent to new subscribers of a time series topic.
     */
    String TIME_SERIES_SUBSCRIPTION_RANGE = "TIME_SERIES_SUBSCRIPTION_RANGE";

    /**
     * Property key: "true" if the server validates the values set.
     */
    String VALIDATE_VALUES = "VALIDATE_VALUES";

    /**
     * @return the topic type
     */
    TopicType getType();

    /**
     * @return the properties, unmodifiable
     */
    Map<String, String> getProperties();

    /**
     * @param key the property key
     * @param value the property value
     * @return a specification with the property set
     */
    TopicSpecification withProperty(String key, String value);

    /**
     * @param properties the properties to set
     * @return a specification with the properties set
     */
    TopicSpecification withProperties(Map<String, String> properties);

    /**
     * @param propertyNames the keys of the properties to remove
     * @return a specification without the properties
     */
    TopicSpecification withoutProperties(String... propertyNames);
}
