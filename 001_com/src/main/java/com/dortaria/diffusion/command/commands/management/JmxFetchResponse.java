/*
 * Holds a map of attribute values keyed by attribute name. Equality, hashing and text all come
 * from that one map, so two responses are equal exactly when their maps are equal.
 */
package com.dortaria.diffusion.command.commands.management;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Values of JMX attributes, keyed by attribute name.
 */
@Immutable
public final class JmxFetchResponse {

    private final Map<String, String> theValues;

    /**
     * Constructor.
     *
     * @param values the attribute values
     */
    public JmxFetchResponse(Map<String, String> values) {
        // The map is stored as given, not copied, so later changes to the caller's map show
        // through getValues, equals and hashCode.
        theValues = values;
    }

    /**
     * @return the attribute values
     */
    public Map<String, String> getValues() {
        return theValues;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theValues);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof JmxFetchResponse)) {
            return false;
        }
        final JmxFetchResponse other = (JmxFetchResponse) obj;
        return Objects.equals(theValues, other.theValues);
    }

    @Override
    public String toString() {
        return "JmxFetchResponse [" + theValues + ']';
    }
}
