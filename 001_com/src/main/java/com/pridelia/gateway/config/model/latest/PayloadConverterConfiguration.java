package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Map;
import java.util.Objects;

/**
 * A payload converter named in configuration, with its optional parameters.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class PayloadConverterConfiguration {

    /**
     * No default, so the no-argument constructor leaves it null until it is set.
     */
    @JsonProperty(required = true)
    @JsonPropertyDescription("Name of the payload converter")
    private String name;

    /**
     * Null when none are given, so the converter is built with its no-argument constructor.
     */
    @JsonPropertyDescription("Parameters of the payload converter")
    private Map<String, Object> parameters;

    /**
     * Used when deserializing.
     */
    public PayloadConverterConfiguration() {
    }

    /**
     * @param name the converter name
     * @param parameters the converter parameters, may be null
     */
    public PayloadConverterConfiguration(String name, Map<String, Object> parameters) {
        this.name = name;
        // Stored as given, without a copy, so later changes to the caller's map show here.
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PayloadConverterConfiguration)) return false;
        final PayloadConverterConfiguration other = (PayloadConverterConfiguration) o;
        // A null map and an empty map compare unequal, though NON_EMPTY serializes both by leaving
        // the field out.
        return Objects.equals(name, other.name) && Objects.equals(parameters, other.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, parameters);
    }

    @Override
    public String toString() {
        return "PayloadConverterConfiguration(name=" + name + ", parameters=" + parameters + ")";
    }
}
