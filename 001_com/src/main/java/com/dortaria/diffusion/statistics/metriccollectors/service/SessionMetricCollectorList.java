/*
 * Wraps a list of session metric collectors as one value for serialisation, taking hash, equality
 * and text from the list.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class SessionMetricCollectorList {

    private final List<Metrics.SessionMetricCollector> collectors;

    /**
     * The list must not be null, because hashCode, equals and toString all call methods on it.
     */
    public SessionMetricCollectorList(List<Metrics.SessionMetricCollector> result) {
        this.collectors = result;
    }

    public List<Metrics.SessionMetricCollector> getCollectors() {
        return collectors;
    }

    @Override
    public int hashCode() {
        return collectors.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SessionMetricCollectorList)) {
            return false;
        }
        final SessionMetricCollectorList other = (SessionMetricCollectorList)o;
        // List equality compares elements pairwise in order, so the same collectors in another
        // order are unequal.
        return this.collectors.equals(other.collectors);
    }

    @Override
    public String toString() {
        return collectors.toString();
    }
}
