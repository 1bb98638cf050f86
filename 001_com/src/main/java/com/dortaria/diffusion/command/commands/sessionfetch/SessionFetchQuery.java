package com.dortaria.diffusion.command.commands.sessionfetch;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Query for the properties of the sessions a filter selects.
 */
@Immutable
public final class SessionFetchQuery {

    private final String theFilter;
    private final Set<String> theProperties;

    /**
     * Constructor.
     *
     * @param filter the session filter
     * @param properties the properties to fetch
     */
    public SessionFetchQuery(String filter, Set<String> properties) {
        theFilter = filter;
        // The set is stored as given; equality below depends on its contents when it is called.
        theProperties = properties;
    }

    /**
     * @return the session filter
     */
    public String getFilter() {
        return theFilter;
    }

    /**
     * @return the properties to fetch
     */
    public Set<String> getProperties() {
        return theProperties;
    }

    @Override
    public int hashCode() {
        // Set equality ignores element order, so queries with the same filter and the same
        // properties in any order are equal and hash alike.
        return Objects.hash(theFilter, theProperties);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SessionFetchQuery)) {
            return false;
        }
        final SessionFetchQuery other = (SessionFetchQuery) obj;
        return Objects.equals(theFilter, other.theFilter) &&
            Objects.equals(theProperties, other.theProperties);
    }

    @Override
    public String toString() {
        return "SessionFetchQuery [" + theFilter + ", " + theProperties + ']';
    }
}
