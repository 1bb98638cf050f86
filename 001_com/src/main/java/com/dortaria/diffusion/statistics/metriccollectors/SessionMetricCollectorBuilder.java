/*
 * Collects settings for session metric collectors and stamps out immutable
 * SessionMetricCollectorImpl instances through create. Setters mutate the builder and return it
 * for chaining. create does not clear the builder, so several collectors can share the settings,
 * and reset restores the defaults. create copies the property list, so later changes to the
 * builder do not reach collectors already made.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This class is for creation of {@link Metrics.SessionMetricCollector}
 * instances. Fields can be pre-set before creating
 * a new {@link Metrics.SessionMetricCollector} using the
 * {@link #create(String, String)} method.
 */
public final class SessionMetricCollectorBuilder
    implements Metrics.SessionMetricCollector.Builder {

    private boolean exportToPrometheus = false;
    /**
     * There is no range check here. A limit below 1 is only rejected by AbstractMetricCollector
     * when create runs.
     */
    private int maximumGroups = Integer.MAX_VALUE;
    private List<String> groupByProperties = new ArrayList<>();
    private boolean removeMetricsWithNoMatches = false;

    @Override
    public Metrics.SessionMetricCollector.Builder exportToPrometheus(boolean export) {
        exportToPrometheus = export;
        return this;
    }

    @Override
    public Metrics.SessionMetricCollector.Builder maximumGroups(int limit) {
        // For example, maximumGroups(0) is accepted here, but the next create call throws
        // IllegalArgumentException.
        maximumGroups = limit;
        return this;
    }

    @Override
    public Metrics.SessionMetricCollector.Builder groupByProperty(String propertyName) {
        // Appends to the current list, so duplicates are kept. A null name is rejected at once
        // rather than at create.
        groupByProperties.add(Objects.requireNonNull(
            propertyName,
            "propertyName is null"
        ));
        return this;
    }

    @Override
    public Metrics.SessionMetricCollector.Builder groupByProperties(List<String> propertyNames) {
        // Replaces the whole list with a copy, so later changes to the caller's list have no
        // effect. The elements themselves are not checked for null.
        groupByProperties = new ArrayList<>(Objects.requireNonNull(
            propertyNames,
            "propertyNames is null"
        ));
        return this;
    }

    @Override
    public Metrics.SessionMetricCollector.Builder removeMetricsWithNoMatches(boolean remove) {
        removeMetricsWithNoMatches = remove;
        return this;
    }

    @Override
    public Metrics.SessionMetricCollector.Builder reset() {
        exportToPrometheus = false;
        maximumGroups = Integer.MAX_VALUE;
        // Uses a fresh list, so the builder starts with no properties again.
        groupByProperties = new ArrayList<>();
        removeMetricsWithNoMatches = false;
        return this;
    }

    @Override
    public Metrics.SessionMetricCollector create(String name, String sessionFilter) {
        // name and sessionFilter are checked for null here, and an empty name is rejected by the
        // superclass. The list is copied because SessionMetricCollectorImpl only wraps the list it
        // receives.
        return new SessionMetricCollectorImpl(
            Objects.requireNonNull(name, "name is null"),
            exportToPrometheus,
            maximumGroups,
            removeMetricsWithNoMatches,
            Objects.requireNonNull(sessionFilter, "sessionFilter is null"),
            new ArrayList<>(groupByProperties)
        );
    }
}
