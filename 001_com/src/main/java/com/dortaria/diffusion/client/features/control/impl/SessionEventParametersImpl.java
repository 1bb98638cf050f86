/*
 * Holds the three session event parameters as final fields and gives them value semantics: two
 * instances are equal, and hash alike, exactly when their filter, property set and start time are
 * equal, nulls included.
 */
package com.dortaria.diffusion.client.features.control.impl;

import static java.util.Objects.hash;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionEventParameters;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SessionEventParameters}.
 */
@Immutable
public final class SessionEventParametersImpl implements SessionEventParameters {

    private final String theFilter;
    private final Set<String> theProperties;
    private final Instant theAfterTime;

    /* package */ SessionEventParametersImpl(String filter, Set<String> properties, Instant after) {
        // Values are stored as given; a null filter or time is allowed and is what the builder
        // passes when they were left unset.
        theFilter = filter;
        theProperties = properties;
        theAfterTime = after;
    }

    @Override
    public String filter() {
        return theFilter;
    }

    @Override
    public Set<String> properties() {
        return theProperties;
    }

    @Override
    public Instant after() {
        return theAfterTime;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        return hash(theFilter, theProperties, theAfterTime);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also returns false for null, so equals(null) is false.
        if (!(obj instanceof SessionEventParametersImpl)) {
            return false;
        }
        SessionEventParametersImpl other = (SessionEventParametersImpl) obj;
        // Objects.equals treats two null fields as equal, so parameters with no filter and no time
        // still compare equal.
        return Objects.equals(theFilter, other.theFilter)
            && Objects.equals(theProperties, other.theProperties)
            && Objects.equals(theAfterTime, other.theAfterTime);
    }

    @Override
    public String toString() {
        return "SessionEventParameters [Filter=" + theFilter + ", Properties=" + theProperties
            + ", After=" + theAfterTime + "]";
    }

}
