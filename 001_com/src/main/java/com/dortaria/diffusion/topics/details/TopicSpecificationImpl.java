package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Concrete implementation of the specification for a topic.
 *
 */
@Immutable
public class TopicSpecificationImpl implements TopicSpecification {

    /**
     * <i>(Internal)</i> Property key for the creator of the topic.
     */
    public static final String CREATOR = "_CREATOR";

    /**
     * <i>(Internal)</i> Property key for the view of the topic.
     */
    public static final String VIEW = "_VIEW";

    private final TopicType theType;
    private final Map<String, String> theProperties;

    /**
     * Create an instance with specified properties. Default properties
     * are implied.
     *
     * @param type The type of topic to be created. Must not be null.
     * @param properties The properties of the topic. Must not be null.
     */
    public TopicSpecificationImpl(TopicType type, Map<String, String> properties) {
        // Properties are normalised before storing, so equals and hashCode compare normalised
        // maps; a spec given only default values equals one given none.
        this(unmodifiableProperties(TopicPropertyNormalisers.NORMALISERS.normaliseProperties(type, properties)), type);
    }

    /**
     * Create an instance with default properties.
     *
     * @param type The type of topic to be created. Must not be null.
     */
    public TopicSpecificationImpl(TopicType type) {
        this(Collections.emptyMap(), type);
    }

    /**
     * <i>(Internal)</i>
     *
     *
     * @param normalisedProperties the normalised properties.
     * @param type the topic type, must not be null.
     */
    protected TopicSpecificationImpl(Map<String, String> normalisedProperties, TopicType type) {
        theProperties = normalisedProperties;
        theType = type;
    }

    @Override
    public final TopicType getType() {
        return theType;
    }

    @Override
    public final Map<String, String> getProperties() {
        return theProperties;
    }

    @Override
    public final TopicSpecification withProperty(String key, String value) {
        final TopicPropertyNormalisers.Normaliser normaliser = TopicPropertyNormalisers.NORMALISERS.normaliserFor(theType);
        // The key is checked before the value, so an unsupported key fails with
        // IllegalArgumentException even when the value is null.
        final String normalisedValue = normaliser.normaliseValue(TopicPropertyNormalisers.checkKey(key), Objects.requireNonNull(value, "value is null"));

        if (normalisedValue == null) {
            // Setting a property to its default removes any stored value, keeping the normalised
            // form in which defaults are absent.
            return withoutProperties(key);
        }
        final Map<String, String> newProperties = new HashMap<>(theProperties);
        newProperties.put(key, normalisedValue);
        return new TopicSpecificationImpl(Collections.unmodifiableMap(newProperties), theType);
    }

    @Override
    public final TopicSpecification withProperties(Map<String, String> properties) {
        // All entries are checked first so that a bad key or null value fails before any new
        // specification is built.
        for (final Map.Entry<String, String> entry : Objects.requireNonNull(properties, "properties is null").entrySet()) {
            final String key = TopicPropertyNormalisers.checkKey(entry.getKey());
            Objects.requireNonNull(entry.getValue(), "value of property " + key + " is null");
        }

        final Map<String, String> newProperties = new HashMap<>(theProperties);
        newProperties.putAll(properties);
        // The public constructor normalises the merged map again, so existing and new values both
        // end up in normalised form.
        return new TopicSpecificationImpl(theType, newProperties);
    }

    @Override
    public final TopicSpecification withoutProperties(String... propertyNames) {
        Map<String, String> properties = theProperties;
        for (String p : propertyNames) {
            // A new instance is built only if at least one named property is present; otherwise
            // this instance is returned unchanged.
            if (properties.containsKey(p)) {
                // Create new map that has named properties removed
                final Map<String, String> newProperties = new HashMap<>(properties);
                for (String propertyName: propertyNames) {
                    newProperties.remove(propertyName);
                }
                return new TopicSpecificationImpl(theType, newProperties);
            }
        }
        return this;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + theProperties.hashCode();
        result = prime * result + theType.hashCode();
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof TopicSpecification)) {
            return false;
        }
        final TopicSpecification other = (TopicSpecification) obj;
        // Comparison is against any TopicSpecification by type and properties, so the other
        // implementation must expose its properties in the same normalised form for equality to
        // hold.
        return theType == other.getType() && theProperties.equals(other.getProperties());
    }

    @Override
    public final String toString() {
        return "TopicSpecification [Type=" + theType + ", Properties=" + theProperties + "]";
    }

    private static Map<String, String> unmodifiableProperties(final Map<String, String> newProperties) {
        return newProperties.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(newProperties);
    }

    /**
     * <i>(Internal)</i> Serialise the properties of the specification.
     * Default implementation is to write a string map.
     *
     * @param out the stream to write to
     * @throws IOException if writing fails
     */
    public void serialiseProperties(final OutputStream out) throws IOException {
        AbstractSerialiser.writeStringMap(out, getProperties());
    }
}
