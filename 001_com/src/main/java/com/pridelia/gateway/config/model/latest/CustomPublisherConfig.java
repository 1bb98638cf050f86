/*
 * Holds the settings for one custom publisher as a Jackson-mapped value: a class name, a parameter
 * map and a list of payload converter entries. Parameters and converters start as empty immutable
 * collections, so their getters return non-null values unless a null is written into the field.
 * NON_EMPTY leaves them, and a null className, out of the serialized output. Equality, hashing and
 * toString cover all three fields.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Configuration of a custom publisher: the class to load, its parameters and the payload
 * converters it may use.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class CustomPublisherConfig {

    @JsonProperty(required = true)
    @JsonPropertyDescription("Fully qualified name of the custom publisher class")
    private String className;

    /**
     * Collections.emptyMap() is immutable, so a caller must not add entries to the map that
     * getParameters() returns on an instance where no parameters were read in.
     */
    @JsonPropertyDescription("Parameters passed to the custom publisher constructor")
    private Map<String, Object> parameters = Collections.emptyMap();

    @JsonPropertyDescription("Payload converters made available to the custom publisher")
    private List<PayloadConverterConfiguration> payloadConverters = Collections.emptyList();

    public String getClassName() {
        return className;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public List<PayloadConverterConfiguration> getPayloadConverters() {
        return payloadConverters;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CustomPublisherConfig)) return false;
        final CustomPublisherConfig other = (CustomPublisherConfig) o;
        // Objects.equals treats two null class names as equal, and the map and the list are
        // compared by content rather than identity.
        return Objects.equals(className, other.className)
            && Objects.equals(parameters, other.parameters)
            && Objects.equals(payloadConverters, other.payloadConverters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, parameters, payloadConverters);
    }

    @Override
    public String toString() {
        return "CustomPublisherConfig(className=" + className + ", parameters=" + parameters
            + ", payloadConverters=" + payloadConverters + ")";
    }
}
