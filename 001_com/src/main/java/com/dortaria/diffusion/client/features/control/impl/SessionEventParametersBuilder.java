/*
 * Collects an optional filter, a set of property names and an optional start time, then build
 * passes the current field values to a new SessionEventParametersImpl; the builder stays usable
 * after build.
 */
package com.dortaria.diffusion.client.features.control.impl;

import static java.util.Collections.emptySet;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionEventParameters;
import com.dortaria.diffusion.collections.ImmutableSet;

import java.time.Instant;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link SessionEventParameters.Builder}.
 */
@NotThreadSafe
public final class SessionEventParametersBuilder implements SessionEventParameters.Builder {

    /**
     * Unset parameters default to a null filter, an empty property set and a null time.
     */
    private String theFilter = null;
    private Set<String> theProperties = emptySet();
    private Instant theAfterTime = null;

    @Override
    public SessionEventParameters.Builder filter(String filter) {
        theFilter = filter;
        return this;
    }

    @Override
    public SessionEventParameters.Builder properties(String... properties) {
        // Each call replaces, rather than extends, the earlier property set; ImmutableSet.of
        // builds the set from the given varargs.
        theProperties = ImmutableSet.of(properties);
        return this;
    }

    @Override
    public SessionEventParameters.Builder after(Instant time) {
        theAfterTime = time;
        return this;
    }

    @Override
    public SessionEventParameters build() {
        // Later setter calls do not change parameters already built, since each field is
        // reassigned rather than mutated.
        return new SessionEventParametersImpl(theFilter, theProperties, theAfterTime);
    }

    @Override
    public String toString() {
        return "SessionEventParameters.Builder [Filter=" + theFilter + ", Properties=" + theProperties
            + ", After=" + theAfterTime + "]";
    }
}
