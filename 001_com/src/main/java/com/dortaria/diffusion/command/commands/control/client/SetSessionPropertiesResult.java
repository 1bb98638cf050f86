package com.dortaria.diffusion.command.commands.control.client;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Result of setting session properties: the previous values of the properties changed.
 */
@Immutable
public final class SetSessionPropertiesResult {

    private final Map<String, String> theAllProperties;

    /**
     * Constructor.
     *
     * @param allProperties the previous values of the changed properties
     */
    public SetSessionPropertiesResult(Map<String, String> allProperties) {
        theAllProperties = allProperties;
    }

    /**
     * @return the previous values of the changed properties
     */
    public Map<String, String> getAllProperties() {
        return theAllProperties;
    }

    @Override
    public int hashCode() {
        // Hashes the one field, so results with equal maps hash equally, in line with equals.
        return Objects.hash(theAllProperties);
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument also fails instanceof and returns false. The class is final, so equality
        // stays symmetric.
        if (!(obj instanceof SetSessionPropertiesResult)) {
            return false;
        }
        final SetSessionPropertiesResult other = (SetSessionPropertiesResult) obj;
        // Objects.equals lets two results holding null maps compare equal.
        return Objects.equals(theAllProperties, other.theAllProperties);
    }

    @Override
    public String toString() {
        return "SetSessionPropertiesResult [" + theAllProperties + ']';
    }
}
