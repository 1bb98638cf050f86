package com.dortaria.diffusion.command.commands.control.client;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to change properties of the sessions a filter selects.
 */
@Immutable
public final class SetSessionPropertiesFilterRequest {

    private final String theFilter;
    /**
     * The map and list are kept as passed, not copied. equals and hashCode compare their contents
     * at the time of the call.
     */
    private final Map<String, String> theOverwriteProperties;
    /**
     * The names to remove are a list, so both their order and any repeats count towards equality.
     */
    private final List<String> theRemoveProperties;

    /**
     * Constructor.
     *
     * @param filter the session filter
     * @param overwriteProperties the properties to set
     * @param removeProperties the names of the properties to remove
     */
    public SetSessionPropertiesFilterRequest(String filter,
        Map<String, String> overwriteProperties,
        List<String> removeProperties) {
        theFilter = filter;
        theOverwriteProperties = overwriteProperties;
        theRemoveProperties = removeProperties;
    }

    /**
     * @return the session filter
     */
    public String getFilter() {
        return theFilter;
    }

    /**
     * @return the properties to set
     */
    public Map<String, String> getOverwriteProperties() {
        return theOverwriteProperties;
    }

    /**
     * @return the names of the properties to remove
     */
    public List<String> getRemoveProperties() {
        return theRemoveProperties;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theFilter, theOverwriteProperties, theRemoveProperties);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SetSessionPropertiesFilterRequest)) {
            return false;
        }
        final SetSessionPropertiesFilterRequest other = (SetSessionPropertiesFilterRequest) obj;
        // All three fields must match. A request with the same filter but the removal names in a
        // different order is unequal.
        return Objects.equals(theFilter, other.theFilter) &&
            Objects.equals(theOverwriteProperties, other.theOverwriteProperties) &&
            Objects.equals(theRemoveProperties, other.theRemoveProperties);
    }

    @Override
    public String toString() {
        return "SetSessionPropertiesFilterRequest [" + theFilter + ", " + theOverwriteProperties + ", " + theRemoveProperties + ']';
    }
}
