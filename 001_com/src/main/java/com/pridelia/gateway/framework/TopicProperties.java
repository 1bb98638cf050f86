package com.pridelia.gateway.framework;

import java.util.Map;

/**
 * Topic-related properties.
 *
 */
public interface TopicProperties {

  /**
   * Type of topic.
   */
  TopicType getTopicType();

  /**
   * Returns true if time series.
   */
  boolean isTimeSeries();

  /**
   * Topic persistence policy.
   */
  enum PersistencePolicy {
    /**
     * These names are the only values accepted by withPersistencePolicy; null there means the
     * configured value applies.
     */
    SERVICE,
    SESSION,
    SERVER,
    FULL
  }

  /**
   * Get the topic persistence setting,
   * null if not defined in configuration.
   */
  PersistencePolicy getPersistencePolicy();

  /**
   * Get the topic retained range (if set, following configuration of the topic in Diffusion).
   */
  String getTimeSeriesRetainedRange();

  /**
   * Get the topic subscription range (if set, following configuration of the topic in Diffusion).
   */
  String getTimeSeriesSubscriptionRange();

  /**
   * Use values-only publishing for JSON topics.
   */
  boolean publishValuesOnly();

  /**
   * Do not retain values when publishing to the topic tree.
   */
  boolean dontRetainValue();

  /**
   * Get the additional Diffusion topic specification properties, keyed by property name.
   */
  Map<String, String> getAdditionalProperties();

  /**
   * Set the desired topic type.
   * @param topicType topic type
   * @return this
   */
  TopicProperties withTopicType(TopicType topicType);

  /**
   * Set the desired time-series status of the topic.
   *
   * @param timeSeries time-series
   * @return this
   */
  TopicProperties withTimeSeries(boolean timeSeries);

  /**
   * Set the topic persistence setting.
   *
   * <P> This feature is ignored for topic types that do not support this.
   * <P> Set to null to unset (revert to configured value).
   * <P> Valid values are SERVICE, SESSION, SERVER, FULL.
   *
   * @param persistencePolicy the persistence policy
   * @return this
   */
  TopicProperties withPersistencePolicy(PersistencePolicy persistencePolicy);


  /**
   * Set the topic retained-range of a time-series event value topic.
   *
   * <P> This feature is ignored for topic types that do not support this.
   * <P> Set to null to unset (revert to configured value).
   *
   * @param retainedRange the rangeConfigString to use
   * @return this
   */
  TopicProperties withTimeSeriesRetainedRange(String retainedRange);

  /**
   * Set the topic subscription-range of a time-series event value topic.
   *
   * <P> This feature is ignored for topic types that do not support this.
   * <P> Set to null to unset (revert to configured value).
   *
   * @param subscriptionRange the rangeConfigString to use
   * @return this
   */
  TopicProperties withTimeSeriesSubscriptionRange(String subscriptionRange);

  /**
   * Set the values-only publishing for JSON topics.
   *
   * @param valuesOnly publish values only
   * @return this
   */
  TopicProperties withPublishValuesOnly(boolean valuesOnly);

  /**
   * Set do not retain values.
   *
   * @param dontRetain do not retain
   * @return this
   */
  TopicProperties withDontRetainValue(boolean dontRetain);

  /**
   * Set the additional Diffusion topic specification properties, which override the values
   * derived from the other properties.
   *
   * <P> Set to null to unset.
   *
   * @param properties the additional properties
   * @return this
   */
  TopicProperties withAdditionalProperties(Map<String, String> properties);

}
