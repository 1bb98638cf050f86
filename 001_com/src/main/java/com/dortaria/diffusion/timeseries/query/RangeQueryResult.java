package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.timeseries.event.EventImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The server reply to a range query: the events selected, with their values serialised.
 */
@Immutable
public final class RangeQueryResult {

    private final String theValueDataType;
    private final long theSelectedCount;
    private final List<EventImpl<Bytes>> theEvents;

    /**
     * Constructor.
     *
     * @param valueDataType the name of the data type of the time series values
     * @param selectedCount the number of events the query selected, which may exceed the number
     *        returned
     * @param events the events returned; copied
     */
    public RangeQueryResult(String valueDataType, long selectedCount, List<EventImpl<Bytes>> events) {
        theValueDataType = Objects.requireNonNull(valueDataType, "valueDataType is null");
        // Not checked against the number of events: it may be larger than getEvents().size() when
        // the query selected more than it returned.
        theSelectedCount = selectedCount;
        // Copying the list means later changes to the caller's list do not reach this result, and
        // the unmodifiable wrapper stops callers of getEvents from changing it. A null events list
        // throws NullPointerException here.
        theEvents = Collections.unmodifiableList(new ArrayList<>(events));
    }

    /**
     * @return the name of the data type of the values
     */
    public String getValueDataType() {
        return theValueDataType;
    }

    /**
     * @return the number of events selected
     */
    public long getSelectedCount() {
        return theSelectedCount;
    }

    /**
     * @return the events returned
     */
    public List<EventImpl<Bytes>> getEvents() {
        return theEvents;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RangeQueryResult)) {
            return false;
        }
        final RangeQueryResult other = (RangeQueryResult) o;
        // Events are compared with List.equals, so the same events in another order make the
        // results unequal.
        return theValueDataType.equals(other.theValueDataType) &&
            theSelectedCount == other.theSelectedCount &&
            theEvents.equals(other.theEvents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theValueDataType, theSelectedCount, theEvents);
    }

    @Override
    public String toString() {
        return "RangeQueryResult[valueDataType=" + theValueDataType +
            ", selectedCount=" + theSelectedCount +
            ", events=" + theEvents + ']';
    }
}
