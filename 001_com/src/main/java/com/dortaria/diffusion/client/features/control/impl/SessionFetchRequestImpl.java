/*
 * Builds session fetch queries as immutable values. Each builder method returns a new request that
 * shares the same context. fetch sends the current filter and property set as one query through
 * the context's service and returns that service's future. A fresh request has a null filter and
 * an empty property set, which stands for all properties of all sessions.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link InternalClientControl.SessionFetchRequest}.
 */
@Immutable
final class SessionFetchRequestImpl implements InternalClientControl.SessionFetchRequest {

    private final SessionFetchContext theContext;
    /**
     * Null means all sessions.
     */
    private final String theFilter;
    /**
     * Always unmodifiable: it is either the shared empty set or a copy made by properties, so
     * later changes to the caller's set do not reach this request.
     */
    private final Set<String> theProperties;

    /**
     * Creates a request for all properties of all sessions.
     *
     * @param context the shared context
     */
    SessionFetchRequestImpl(SessionFetchContext context) {
        this(context, null, Collections.emptySet());
    }

    private SessionFetchRequestImpl(SessionFetchContext context, String filter, Set<String> properties) {
        theContext = context;
        theFilter = filter;
        theProperties = properties;
    }

    @Override
    public InternalClientControl.SessionFetchRequest filter(String filter) {
        // A null filter is rejected here, so only the public constructor yields a null filter,
        // which means all sessions.
        return new SessionFetchRequestImpl(theContext, Objects.requireNonNull(filter, "filter is null"), theProperties);
    }

    @Override
    public InternalClientControl.SessionFetchRequest properties(Set<String> properties) {
        return new SessionFetchRequestImpl(
            theContext,
            theFilter,
            Collections.unmodifiableSet(new HashSet<>(Objects.requireNonNull(properties, "properties is null"))));
    }

    @Override
    public CompletableFuture<SessionFetchQueryResult> fetch() {
        return theContext.getService().sendCommand(
            new SessionFetchQuery(theFilter, theProperties));
    }

    @Override
    public String toString() {
        return "SessionFetchRequest[filter=" + theFilter + ", properties=" + theProperties + ']';
    }
}
