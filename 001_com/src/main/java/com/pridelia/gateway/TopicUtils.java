package com.pridelia.gateway;

import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.util.Util;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Conversions between gateway topic types and properties and Diffusion topic types and specifications.
 */
public final class TopicUtils {

    private TopicUtils() {
    }

    /**
     * Maps the Java value classes produced by converters to the topic type that carries them;
     * unmapped classes give null.
     */
    private static final Map<Class<?>, TopicType> DIFFUSION_TYPES_TO_TOPIC_TYPE = new HashMap<>(5);

    static {
        DIFFUSION_TYPES_TO_TOPIC_TYPE.put(JSON.class, TopicType.JSON);
        DIFFUSION_TYPES_TO_TOPIC_TYPE.put(String.class, TopicType.STRING);
        DIFFUSION_TYPES_TO_TOPIC_TYPE.put(Long.class, TopicType.INT64);
        DIFFUSION_TYPES_TO_TOPIC_TYPE.put(Double.class, TopicType.DOUBLE);
        DIFFUSION_TYPES_TO_TOPIC_TYPE.put(Binary.class, TopicType.BINARY);
    }

    /**
     * Holds the same classes as the map keys; adding a type needs both updated or isTopicType and
     * classTypeToTopicType will disagree.
     */
    private static final Set<Class<?>> SUPPORTED_TYPES;

    static {
        SUPPORTED_TYPES = new HashSet<>(5);

        SUPPORTED_TYPES.add(JSON.class);
        SUPPORTED_TYPES.add(String.class);
        SUPPORTED_TYPES.add(Long.class);
        SUPPORTED_TYPES.add(Double.class);
        SUPPORTED_TYPES.add(Binary.class);
    }

    /**
     * Convert a gateway topic type to the Diffusion topic type of the same name.
     *
     * @param topicType the topic type
     * @return the topic type
     */
    public static com.dortaria.diffusion.client.topics.details.TopicType
    toDiffusionTopicType(final TopicType topicType) {
        // Relies on both enums using identical constant names; a name missing from the Diffusion
        // enum throws IllegalArgumentException.
        return com.dortaria.diffusion.client.topics.details.TopicType.valueOf(topicType.name());
    }

    /**
     * Convert a Diffusion topic type to the gateway topic type of the same name.
     *
     * @param topicType the topic type
     * @return the topic type
     */
    public static TopicType fromDiffusionTopicType(final com.dortaria.diffusion.client.topics.details.TopicType
        topicType) {
        // Same name matching in reverse; a Diffusion type with no gateway counterpart, such as
        // TIME_SERIES, throws IllegalArgumentException.
        return TopicType.valueOf(topicType.name());
    }

    public static TopicType classTypeToTopicType(Class<?> clazz) {
        return DIFFUSION_TYPES_TO_TOPIC_TYPE.get(clazz);
    }

    public static boolean isTopicType(Class<?> clazz) {
        return SUPPORTED_TYPES.contains(clazz);
    }

    /**
     * Get TopicSpecification from TopicProperties.
     *
     * @param topicProperties topic properties
     */
    public static TopicSpecification getTopicSpecification(final TopicProperties topicProperties) {

        return createTopicSpecification(
            topicProperties.getTopicType(),
            topicProperties.getPersistencePolicy(),
            topicProperties.isTimeSeries(),
            topicProperties.getTimeSeriesRetainedRange(),
            topicProperties.getTimeSeriesSubscriptionRange(),
            topicProperties.publishValuesOnly(),
            topicProperties.dontRetainValue(),
            topicProperties.getAdditionalProperties());
    }

    /**
     * Create topic specification without additional properties.
     */
    public static TopicSpecification createTopicSpecification(
        TopicType topicType, TopicProperties.PersistencePolicy persistencePolicy, boolean isTimeSeries,
        String timeSeriesRetainedRange, String timeSeriesSubscriptionRange, boolean publishValuesOnly,
        boolean dontRetainValue) {
        return createTopicSpecification(topicType, persistencePolicy, isTimeSeries, timeSeriesRetainedRange,
            timeSeriesSubscriptionRange, publishValuesOnly, dontRetainValue, java.util.Collections.emptyMap());
    }

    /**
     * Create topic specification.
     *
     * @param topicType topic type
     * @param persistencePolicy persistence policy
     * @param isTimeSeries indicates the topic is a time series topic
     * @param timeSeriesRetainedRange event range to be retained by the Diffusion server
     * @param timeSeriesSubscriptionRange event range of values the time series topic delivers to new subscribers
     * @param publishValuesOnly whether only values are published on a topic
     * @param dontRetainValue whether to keep the topic values constantly empty
     * @param additionalProperties additional topic properties
     */
    public static TopicSpecification createTopicSpecification(
        TopicType topicType,
        TopicProperties.PersistencePolicy persistencePolicy,
        boolean isTimeSeries,
        String timeSeriesRetainedRange,
        String timeSeriesSubscriptionRange,
        boolean publishValuesOnly,
        boolean dontRetainValue,
        Map<String, String> additionalProperties) {

        Map<String, String> properties = new HashMap<>();
        com.dortaria.diffusion.client.topics.details.TopicType diffusionTopicType;

        // A time series topic is produced either from the flag or from an event value type key in
        // the additional properties; the key is matched case-sensitively here although additional
        // keys are upper-cased later.
        if (isTimeSeries || additionalProperties.containsKey("TIME_SERIES_EVENT_VALUE_TYPE")) {
            diffusionTopicType = com.dortaria.diffusion.client.topics.details.TopicType.TIME_SERIES;
            // The event value type is the lower-cased gateway type name, e.g. INT64 becomes
            // "int64"; an additional property with the same key overrides it below.
            properties.put("TIME_SERIES_EVENT_VALUE_TYPE", topicType.name().toLowerCase());

            // Blank or null ranges are left out so the server defaults apply.
            if (!Util.isBlank(timeSeriesRetainedRange)) {
                properties.put("TIME_SERIES_RETAINED_RANGE", timeSeriesRetainedRange);
            }

            if (!Util.isBlank(timeSeriesSubscriptionRange)) {
                properties.put("TIME_SERIES_SUBSCRIPTION_RANGE", timeSeriesSubscriptionRange);
            }
        } else {
            diffusionTopicType = toDiffusionTopicType(topicType);
        }

        // Only FULL leaves persistence on; every other policy marks the topic non-persistent.
        if (persistencePolicy != TopicProperties.PersistencePolicy.FULL) {
            properties.put("PERSISTENT", "false");
        }

        // SESSION and SERVICE tie the topic's lifetime to the creating session; SERVER sets no
        // removal policy.
        if (persistencePolicy == TopicProperties.PersistencePolicy.SESSION ||
            persistencePolicy == TopicProperties.PersistencePolicy.SERVICE){
            properties.put("REMOVAL", "when this session closes");
        }

        if (publishValuesOnly) {
            properties.put("PUBLISH_VALUES_ONLY", "true");
        }

        if (dontRetainValue) {
            properties.put("DONT_RETAIN_VALUE", "true");
        }

        // Added last, with keys upper-cased, so additional properties overwrite any value computed
        // above; two keys differing only by case make toMap throw IllegalStateException.
        properties.putAll(
            additionalProperties
                .entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> entry.getKey().toUpperCase(), Map.Entry::getValue)));

        return new TopicSpecificationImpl(diffusionTopicType, properties);
    }

    /**
     * Create topic properties from Diffusion topic specification.
     * <P>
     * The {@link TopicProperties} provides a simple POJO interface for topic property handling, on the other hand
     * {@link TopicSpecification} is a Diffusion structure which is suitable to be used as input for an API call,
     * such as "create topic", as well as a structure received as a result of other management API calls.
     *
     * @param topicSpecification topic specification
     */
    public static TopicProperties createTopicProperties(final TopicSpecification topicSpecification) {
        boolean isTimeSeries = false;
        TopicType topicType;
        // SERVER is the fallback when neither PERSISTENT nor a matching REMOVAL property selects
        // another policy.
        TopicProperties.PersistencePolicy persistencePolicy = TopicProperties.PersistencePolicy.SERVER;
        String retainedRange = null;
        String subscriptionRange = null;
        boolean publishValuesOnly = false;
        boolean dontRetainValue = false;

        com.dortaria.diffusion.client.topics.details.TopicType diffusionTopicType =
            topicSpecification.getType();
        // Copied so known keys can be removed; whatever remains becomes the additional properties.
        Map<String, String> properties = new HashMap<>(topicSpecification.getProperties());

        if (com.dortaria.diffusion.client.topics.details.TopicType.TIME_SERIES
            .equals(diffusionTopicType)) {
            isTimeSeries = true;
            // A time series specification without an event value type throws NullPointerException
            // here.
            topicType = TopicType.valueOf(properties.remove("TIME_SERIES_EVENT_VALUE_TYPE").toUpperCase());
            retainedRange = properties.remove("TIME_SERIES_RETAINED_RANGE");
            subscriptionRange = properties.remove("TIME_SERIES_SUBSCRIPTION_RANGE");
        } else {
            topicType = fromDiffusionTopicType(diffusionTopicType);
        }

        // A PERSISTENT property that is absent or not "false" means FULL; otherwise the REMOVAL
        // property may select SESSION, and SERVER is kept if it does not
        if (!"false".equalsIgnoreCase(properties.get("PERSISTENT"))) {
            persistencePolicy = TopicProperties.PersistencePolicy.FULL;
        } else {
            String removalPolicy = properties.get("REMOVAL");

            if (removalPolicy != null) {
                // This matches the removal text createTopicSpecification writes for SESSION or
                // SERVICE, as well as the session based form.
                if (removalPolicy.contains("when no local session has") ||
                    removalPolicy.contains("when this session closes")) {
                    persistencePolicy = TopicProperties.PersistencePolicy.SESSION;
                }
            }
        }

        // PUBLISH_VALUES_ONLY and DONT_RETAIN_VALUE are removed only when true, so a "false" value
        // stays among the additional properties; PERSISTENT and REMOVAL are never removed.
        if (Boolean.parseBoolean(properties.get("PUBLISH_VALUES_ONLY"))) {
            publishValuesOnly = true;
            properties.remove("PUBLISH_VALUES_ONLY");
        }

        if (Boolean.parseBoolean(properties.get("DONT_RETAIN_VALUE"))) {
            dontRetainValue = true;
            properties.remove("DONT_RETAIN_VALUE");
        }

        // other properties are interpreted as additional properties
        return new TopicPropertiesImpl(
            topicType,
            isTimeSeries,
            persistencePolicy,
            retainedRange,
            subscriptionRange,
            publishValuesOnly,
            dontRetainValue,
            properties);
    }
}
