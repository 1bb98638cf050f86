package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.ImmutableSet;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * TopicSpecification normalisers
 *
 */
public final class TopicPropertyNormalisers {

    /**
     * <i>(Internal)</i> A normaliser for a value associated with a property key.
     *
     */
    private interface ValueNormaliser extends Function<String, String> {
    }

    /**
     * <i>(Internal)</i> The normaliser for a {@link TopicSpecification} property.
     *
     */
    @FunctionalInterface
    public interface Normaliser {

        /**
         * <i>(Internal)</i>Normalise the property.
         *
         * @param key the property key, must be a key supported by {@link TopicSpecification}.
         * Supplying an unsupported key results in undefined behaviour.
         * @param value the property value, must not be null. Supplying null results in undefined behaviour.
         * @return the normalised value. Null to indicate that the property value
         * is equal to the default value and should not be set.
         */
        String normaliseValue(String key, String value);

    }

    /**
     * Keys outside this set are rejected by checkKey and get no normaliser, so any new property
     * key must be added here as well.
     */
    private static final ImmutableSet<String> SUPPORTED_KEYS = ImmutableSet.of(
        TopicSpecification.COMPRESSION,
        TopicSpecification.CONFLATION,
        TopicSpecificationImpl.CREATOR,
        TopicSpecification.DONT_RETAIN_VALUE,
        TopicSpecification.OWNER,
        TopicSpecification.PERSISTENT,
        TopicSpecification.PRIORITY,
        TopicSpecification.PUBLISH_VALUES_ONLY,
        TopicSpecification.REMOVAL,
        TopicSpecification.SCHEMA,
        TopicSpecification.TIDY_ON_UNSUBSCRIBE,
        TopicSpecification.TIME_SERIES_EVENT_VALUE_TYPE,
        TopicSpecification.TIME_SERIES_SUBSCRIPTION_RANGE,
        TopicSpecification.TIME_SERIES_RETAINED_RANGE,
        TopicSpecification.VALIDATE_VALUES,
        TopicSpecificationImpl.VIEW);

    /**
     * Static instance.
     */
    public static final TopicPropertyNormalisers NORMALISERS = new TopicPropertyNormalisers();

    /**
     * Every TopicType must get an entry; the assert at the end of the constructor checks this when
     * assertions are enabled.
     */
    private final EnumMap<TopicType, Normaliser> normalisers = new EnumMap<>(TopicType.class);

    private TopicPropertyNormalisers() {
        final Map<String, ValueNormaliser> standardNormalisers = new HashMap<>();
        standardNormalisers.put(TopicSpecification.COMPRESSION, normaliseLowerCaseWithDefault("low"));
        standardNormalisers.put(TopicSpecification.CONFLATION, normaliseLowerCaseWithDefault("conflate"));
        standardNormalisers.put(TopicSpecification.DONT_RETAIN_VALUE, TopicPropertyNormalisers::normaliseBooleanDefaultFalse);
        standardNormalisers.put(TopicSpecification.PERSISTENT, TopicPropertyNormalisers::normaliseBooleanDefaultTrue);
        standardNormalisers.put(TopicSpecification.PUBLISH_VALUES_ONLY, TopicPropertyNormalisers::normaliseBooleanDefaultFalse);

        standardNormalisers.put(TopicSpecification.TIDY_ON_UNSUBSCRIBE, TopicPropertyNormalisers::normaliseBooleanDefaultFalse);
        standardNormalisers.put(TopicSpecification.TIME_SERIES_EVENT_VALUE_TYPE, String::toLowerCase);
        standardNormalisers.put(TopicSpecification.TIME_SERIES_RETAINED_RANGE, String::toLowerCase);
        standardNormalisers.put(TopicSpecification.TIME_SERIES_SUBSCRIPTION_RANGE, String::toLowerCase);

        standardNormalisers.put(TopicSpecification.VALIDATE_VALUES, TopicPropertyNormalisers::normaliseBooleanDefaultFalse);

        {
            // String, JSON and binary topics drop the schema and time series keys, so those keys
            // are silently discarded for these types rather than stored.
            final Normaliser stringBinaryJson = toNormaliser(
                valueNormalisersWithout(
                    standardNormalisers,
                    TopicSpecification.SCHEMA,
                    TopicSpecification.TIME_SERIES_EVENT_VALUE_TYPE,
                    TopicSpecification.TIME_SERIES_RETAINED_RANGE,
                    TopicSpecification.TIME_SERIES_SUBSCRIPTION_RANGE));
            normalisers.put(TopicType.STRING, stringBinaryJson);
            normalisers.put(TopicType.JSON, stringBinaryJson);
            normalisers.put(TopicType.BINARY, stringBinaryJson);
        }

        {
            // Numeric types also drop compression and publish-values-only, on top of what string,
            // binary and JSON topics drop.
            final Normaliser numbers = toNormaliser(
                valueNormalisersWithout(
                    standardNormalisers,
                    TopicSpecification.COMPRESSION,
                    TopicSpecification.PUBLISH_VALUES_ONLY,
                    TopicSpecification.SCHEMA,
                    TopicSpecification.TIME_SERIES_EVENT_VALUE_TYPE,
                    TopicSpecification.TIME_SERIES_RETAINED_RANGE,
                    TopicSpecification.TIME_SERIES_SUBSCRIPTION_RANGE));
            normalisers.put(TopicType.DOUBLE, numbers);
            normalisers.put(TopicType.INT64, numbers);
        }

        normalisers.put(TopicType.RECORD_V2, toNormaliser(valueNormalisersWithout(
            standardNormalisers,
            TopicSpecification.TIME_SERIES_EVENT_VALUE_TYPE,
            TopicSpecification.TIME_SERIES_RETAINED_RANGE,
            TopicSpecification.TIME_SERIES_SUBSCRIPTION_RANGE)));

        {
            // Time series topics get a different conflation default, so the standard entry is left
            // out here and replaced below.
            final Map<String, ValueNormaliser> timeSeries = valueNormalisersWithout(
                standardNormalisers,
                TopicSpecification.CONFLATION,
                TopicSpecification.DONT_RETAIN_VALUE,
                TopicSpecification.SCHEMA);
            // For time series "off" is the default and is dropped, whereas for other types
            // "conflate" is; for example "OFF" becomes null here but "off" elsewhere.
            timeSeries.put(TopicSpecification.CONFLATION, normaliseLowerCaseWithDefault("off"));
            normalisers.put(TopicType.TIME_SERIES, toNormaliser(timeSeries));
        }

        // Every key maps to null, so all properties are discarded for an unknown type.
        normalisers.put(TopicType.UNKNOWN_TOPIC_TYPE, (k, v) -> null);

        assert (normalisers.size() == TopicType.values().length);
    }

    private static Normaliser toNormaliser(final Map<String, ValueNormaliser> valueNormaliser) {
        // A key with no entry in the map yields null, which callers treat as "leave unset", so
        // unsupported keys for a type vanish rather than fail.
        return (k, v) -> {
            final ValueNormaliser vn = valueNormaliser.get(k);
            return vn != null ? vn.apply(v) : null;
        };
    }

    /**
     *
     * <i>(Internal)</i>
     * Return a Map of ValueNormalisers for all keys except those in the
     * given list.
     *
     * @param standardNormalisers the normalisers for keys that have one; other keys keep their value
     * @param without the keys to leave out
     * @return A Map of ValueNormalisers, never null
     */
    private static Map<String, ValueNormaliser> valueNormalisersWithout(final Map<String, ValueNormaliser> standardNormalisers, final String... without) {
        final Map<String, ValueNormaliser> result = new HashMap<>();
        for (String k : SUPPORTED_KEYS.without(ImmutableSet.of(without)::contains)) {
            final ValueNormaliser n = standardNormalisers.get(k);
            // Supported keys with no standard normaliser, such as the owner, keep their value as
            // given.
            result.put(k, n != null ? n : x -> x);
        }
        return result;
    }

    private static String normaliseBooleanDefaultTrue(final String value) {
        // Only a value that parses as true is the default; any other text, such as "yes", is
        // stored as "false".
        return Boolean.parseBoolean(value) ? null : "false";
    }

    private static String normaliseBooleanDefaultFalse(final String value) {
        // Any value that does not parse as true is treated as the default false and dropped;
        // "TRUE" becomes "true".
        return Boolean.parseBoolean(value) ? "true" : null;
    }

    private static ValueNormaliser normaliseLowerCaseWithDefault(final String defaultValue) {
        // Comparison ignores case, so "LOW" is dropped as the default for compression while "High"
        // is stored as "high".
        return (v) -> defaultValue.equalsIgnoreCase(v) ? null : v.toLowerCase();
    }

    /**
     * <i>(Internal)</i>Check that a property key is supported.
     *
     * @param key a property key, must not be null
     * @return the key
     */
    static String checkKey(final String key) {
        if (!SUPPORTED_KEYS.contains(Objects.requireNonNull(key, "property key is null"))) {
            throw new IllegalArgumentException("invalid key '" + key + "'");
        }
        return key;
    }

    /**
     * Return the normaliser for the given topic type.
     *
     *
     * @param type A TopicType
     * @return A Normaliser, never null
     */
    public Normaliser normaliserFor(final TopicType type) {
        return normalisers.get(type);
    }

    /**
     * <i>(Internal)</i>Normalise the given {@link TopicSpecification} properties
     * assuming that the caller cannot or has not provided the correct default
     * value for properties.
     *
     * @param type the type of topic the properties are destined.
     * @param properties the properties, never null.
     * @return the normalised properties, never null or containing a null value for a key
     */
    public Map<String, String> normaliseProperties(final TopicType type, final Map<String, String> properties) {
        // The shared empty map is returned here; otherwise a fresh mutable map is returned, which
        // callers wrap if they need it unmodifiable.
        if (properties.isEmpty()) {
            return Collections.emptyMap();
        }

        final Normaliser normaliser = normaliserFor(type);
        final Map<String, String> newProperties = new HashMap<>(properties.size());
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            final String key = entry.getKey();
            final String newValue = normaliser.normaliseValue(key, entry.getValue());
            if (newValue != null) {
                newProperties.put(key, newValue);
            }
        }
        return newProperties;
    }
}
