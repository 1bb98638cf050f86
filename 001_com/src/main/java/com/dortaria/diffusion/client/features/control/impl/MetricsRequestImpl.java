/*
 * Immutable fluent builder for a metrics query. Every option method returns a new instance, so a
 * shared request can be reused and branched without interference. create gives the starting state
 * of all servers, no name filters and no pattern. fetch packs the current fields into a
 * SerializableMetricsRequest and sends it on the get-metrics reference.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Metrics.MetricsRequest}.
 * <p>
 * A Metrics Request holds what filters to pass to the get metrics request as well as providing a fluent API to build
 * and issue the request.
 *
 */
@Immutable
public final class MetricsRequestImpl implements Metrics.MetricsRequest {
    /**
     * The shown methods set at most one filter kind: choosing a name set clears the pattern, and
     * choosing a pattern empties the set.
     */
    private final Set<String> filters;
    private final Pattern patternFilter;
    /**
     * Non-null only after server(String). currentServer and create leave it null.
     */
    private final String server;
    private final SerializableMetricsRequest.RequestType requestType;
    private final ServiceReference<SerializableMetricsRequest, MetricsResultImpl> getMetrics;

    private MetricsRequestImpl(
        Set<String> filters,
        Pattern patternFilter,
        String server,
        SerializableMetricsRequest.RequestType requestType,
        ServiceReference<SerializableMetricsRequest, MetricsResultImpl> getMetrics) {

        this.filters = filters;
        this.patternFilter = patternFilter;
        this.server = server;
        this.requestType = requestType;
        this.getMetrics = getMetrics;
    }

    /**
     * Creates a new instance that requests all metrics from the connected server without any filters.
     *
     * @param getMetrics the service reference to get metrics from the server callback service (must not be {@code
     * null})
     *
     * @return A new metrics request object.
     */
    public static MetricsRequestImpl create(
        ServiceReference<SerializableMetricsRequest, MetricsResultImpl> getMetrics) {
        // Defaults: an empty immutable filter set, no pattern, no server name and ALL_SERVERS.
        return new MetricsRequestImpl(
            Collections.emptySet(),
            null,
            null,
            SerializableMetricsRequest.RequestType.ALL_SERVERS, getMetrics);
    }

    @Override
    public Metrics.MetricsRequest filter(Set<String> newFilters) {
        Objects.requireNonNull(newFilters, "filters must not be null");

        // The caller's set is copied into a new HashSet, so later changes to it do not alter this
        // request. The pattern is dropped, so the last filter call wins.
        return new MetricsRequestImpl(
            new HashSet<>(newFilters),
            null,
            server,
            requestType,
            getMetrics);
    }

    @Override
    public Metrics.MetricsRequest filter(Pattern filter) {
        Objects.requireNonNull(filter, "pattern filter must not be null");

        // Any earlier name filters are replaced with an empty set.
        return new MetricsRequestImpl(
            Collections.emptySet(),
            filter,
            server,
            requestType,
            getMetrics);
    }

    @Override
    public Metrics.MetricsRequest server(String newServer) {
        // Both null and "" are rejected; a blank string of spaces is accepted as given.
        if (newServer == null || newServer.isEmpty()) {
            throw new IllegalArgumentException("server must not be null or empty");
        }

        // Naming a server switches the request type to NAMED_SERVER and keeps the existing
        // filters.
        return new MetricsRequestImpl(
            filters,
            patternFilter,
            newServer,
            SerializableMetricsRequest.RequestType.NAMED_SERVER,
            getMetrics);
    }

    @Override
    public Metrics.MetricsRequest currentServer() {
        // The server name is cleared, so server("a").currentServer() sends CURRENT_SERVER with no
        // name.
        return new MetricsRequestImpl(
            filters,
            patternFilter,
            null,
            SerializableMetricsRequest.RequestType.CURRENT_SERVER,
            getMetrics);
    }

    @Override
    public CompletableFuture<Metrics.MetricsResult> fetch() {
        SerializableMetricsRequest request = new SerializableMetricsRequest(
            filters,
            patternFilter,
            server,
            requestType);

        // The identity lambda widens MetricsResultImpl to Metrics.MetricsResult to match the
        // declared return type.
        return getMetrics.sendCommand(request).thenApply(x -> x);
    }

    @Override
    public String toString() {
        return "MetricsRequest[" +
            "filters=" + filters +
            ", patternFilter=" + patternFilter +
            ", server='" + server + '\'' +
            ", requestType=" + requestType +
            ']';
    }
}
