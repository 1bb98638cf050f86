/*
 * Stores a session-oriented metric collector as an immutable value. It adds a session filter, an
 * ordered list of group-by property names and a remove-no-matches flag to the fields in
 * AbstractMetricCollector. equals and hashCode cover all six fields, combining the superclass part
 * with these three. Instances come from SessionMetricCollectorBuilder and from the session
 * serialisers, each of which passes in a freshly built list.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Metric collector for session-oriented metrics.
 */
@Immutable
public final class SessionMetricCollectorImpl
    extends AbstractMetricCollector
    implements Metrics.SessionMetricCollector {

    /**
     * The filter must be non-null, because hashCode and equals call methods on it. The constructor
     * does not check this, but the builder does.
     */
    private final String sessionFilter;
    /**
     * Order matters: equality compares the lists element by element.
     */
    private final List<String> groupByProperties;
    private final boolean removeMetricsWithNoMatches;

    /**
     * Constructor.
     *
     * @param name the name of the collector
     * @param exportToPrometheus whether to export this collector
     * @param maximumGroups the maximum number of groups to report
     * @param removeMetricsWithNoMatches whether to remove metrics that have
     *        no matches
     * @param sessionFilter the session filter
     * @param groupByProperties the property names to group by
     */
    public SessionMetricCollectorImpl(
        String name,
        boolean exportToPrometheus,
        int maximumGroups,
        boolean removeMetricsWithNoMatches,
        String sessionFilter,
        List<String> groupByProperties
    ) {
        super(name, exportToPrometheus, maximumGroups);
        this.removeMetricsWithNoMatches = removeMetricsWithNoMatches;
        this.sessionFilter = sessionFilter;
        // unmodifiableList wraps the list without copying it. The caller must not change the list
        // it passed in, or this collector would change too.
        this.groupByProperties = Collections.unmodifiableList(groupByProperties);
    }

    @Override
    public boolean removesMetricsWithNoMatches() {
        return removeMetricsWithNoMatches;
    }

    @Override
    public String getSessionFilter() {
        return sessionFilter;
    }

    @Override
    public List<String> getGroupByProperties() {
        // Returns the read-only wrapper, so callers cannot add or remove properties through it.
        return groupByProperties;
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash and folds in the three extra fields with the same
        // multiplier of 31, matching the fields that equals compares.
        int result = super.hashCode();
        result = 31 * result + Boolean.hashCode(removeMetricsWithNoMatches);
        result = result * 31 + sessionFilter.hashCode();
        result = result * 31 + groupByProperties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Because the class is final, this instanceof test behaves like an exact class check.
        if (!(o instanceof SessionMetricCollectorImpl)) {
            return false;
        }
        SessionMetricCollectorImpl other = (SessionMetricCollectorImpl)o;
        // equalFields compares name, limit and export flag. The list comparison is
        // order-sensitive, so ["a","b"] does not equal ["b","a"].
        return super.equalFields(other) &&
            sessionFilter.equals(other.sessionFilter) &&
            groupByProperties.equals(other.groupByProperties) &&
            removeMetricsWithNoMatches == other.removeMetricsWithNoMatches;
    }

    @Override
    public String toString() {
        return super.toString() +
            ", removeMetricsWithNoMatches=" + removeMetricsWithNoMatches +
            ", sessionFilter=" + sessionFilter +
            ", groupByProperties=" + groupByProperties;
    }
}
