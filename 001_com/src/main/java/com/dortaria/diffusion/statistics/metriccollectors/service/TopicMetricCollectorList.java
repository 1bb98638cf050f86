/*
 * Carries a list of topic metric collectors as one value for serialisation, with hash, equality
 * and text delegated to that list.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class TopicMetricCollectorList {

    private final List<Metrics.TopicMetricCollector> collectors;

    /**
     * A null list would fail in hashCode, equals and toString, which all call methods on it.
     */
    public TopicMetricCollectorList(List<Metrics.TopicMetricCollector> result) {
        this.collectors = result;
    }

    public List<Metrics.TopicMetricCollector> getCollectors() {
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
        if (!(o instanceof TopicMetricCollectorList)) {
            return false;
        }
        final TopicMetricCollectorList other = (TopicMetricCollectorList)o;
        // Element order counts: equal lists hold equal collectors at every index.
        return this.collectors.equals(other.collectors);
    }

    @Override
    public String toString() {
        return collectors.toString();
    }
}
