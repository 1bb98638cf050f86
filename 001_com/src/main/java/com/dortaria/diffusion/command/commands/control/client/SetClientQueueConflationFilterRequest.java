package com.dortaria.diffusion.command.commands.control.client;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to set queue conflation for the sessions a filter selects.
 */
@Immutable
public final class SetClientQueueConflationFilterRequest {

    /**
     * The filter may be null. equals and hashCode handle it through Objects, and toString prints
     * it as "null".
     */
    private final String theFilter;
    private final boolean theConflate;

    /**
     * Constructor.
     *
     * @param filter the session filter
     * @param conflate whether to conflate
     */
    public SetClientQueueConflationFilterRequest(String filter, boolean conflate) {
        theFilter = filter;
        theConflate = conflate;
    }

    /**
     * @return the session filter
     */
    public String getFilter() {
        return theFilter;
    }

    /**
     * @return whether to conflate
     */
    public boolean isConflate() {
        return theConflate;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theFilter, theConflate);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SetClientQueueConflationFilterRequest)) {
            return false;
        }
        final SetClientQueueConflationFilterRequest other = (SetClientQueueConflationFilterRequest) obj;
        // Requests are equal only when both the filter and the conflate flag match. The same
        // filter with opposite flags gives two distinct requests.
        return Objects.equals(theFilter, other.theFilter) &&
            theConflate == other.theConflate;
    }

    @Override
    public String toString() {
        return "SetClientQueueConflationFilterRequest [" + theFilter + ", " + theConflate + ']';
    }
}
