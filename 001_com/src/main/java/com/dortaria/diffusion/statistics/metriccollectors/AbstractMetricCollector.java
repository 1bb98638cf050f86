/*
 * Holds the name, Prometheus export flag and group limit shared by the metric collector
 * implementations, and checks them once in the constructor. Subclasses build their own equals on
 * equalFields and extend hashCode and toString with their extra fields.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;

import net.jcip.annotations.Immutable;

/**
 * Abstract superclass of MetricCollector implementations.
 */
@Immutable
public abstract class AbstractMetricCollector implements Metrics.MetricCollector {

    private final String name;
    private final boolean exportToPrometheus;
    private final int maximumGroups;

    /**
     * Constructor.
     *
     * @param name the name of the collector
     * @param exportToPrometheus whether to export this collector
     * @param maximumGroups the maximum number of groups to report
     */
    protected AbstractMetricCollector(
        String name,
        boolean exportToPrometheus,
        int maximumGroups
    ) {
        // A null name fails here with NullPointerException from length(). An empty name is
        // rejected explicitly.
        if (name.length() == 0) {
            throw new IllegalArgumentException("name cannot be empty");
        }
        // The limit must be at least 1, so 0 or -5 are rejected. The builders and the older
        // protocol readers pass Integer.MAX_VALUE, which passes this check.
        if (maximumGroups < 1) {
            throw new IllegalArgumentException(
                "maximumGroups must be positive: " + maximumGroups
            );
        }
        this.name = name;
        this.exportToPrometheus = exportToPrometheus;
        this.maximumGroups = maximumGroups;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final boolean exportsToPrometheus() {
        return exportToPrometheus;
    }

    @Override
    public final int maximumGroups() {
        return maximumGroups;
    }

    @Override
    public int hashCode() {
        // Folds in the same three fields that equalFields compares, using a multiplier of 31, so
        // collectors that compare equal also hash equally.
        int result = name.hashCode();
        result = 31 * result + maximumGroups;
        result = 31 * result + Boolean.hashCode(exportToPrometheus);
        return result;
    }

    /**
     * There is no equals here. Subclasses call this helper after checking the type of the other
     * object.
     */
    protected final boolean equalFields(AbstractMetricCollector o) {
        return name.equals(o.name) && maximumGroups == o.maximumGroups &&
            exportToPrometheus == o.exportToPrometheus;
    }

    @Override
    public String toString() {
        // Returns a bare fragment without the class name or brackets, so that subclasses can
        // append their own fields.
        return "name=\"" + name +
            "\", exportToPrometheus=" + exportToPrometheus +
            " maximumGroups=" + maximumGroups;
    }
}
