package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Basic implementation of {@link Metrics.MetricsResult}
 *
 */
@Immutable
public final class MetricsResultImpl implements Metrics.MetricsResult {

    private final Map<String, MetricSampleCollectionList> sampleCollections;

    /**
     * @param sampleCollections mapping from origin server name
     * to associated collection of samples.
     */
    public MetricsResultImpl(
        Map<String, MetricSampleCollectionList> sampleCollections) {
        this.sampleCollections = sampleCollections;
    }

    @Override
    public Set<String> getServerNames() {
        // The key set is the map's own live view, not wrapped read-only as samplesByServer is.
        return sampleCollections.keySet();
    }

    @Override
    public List<Metrics.MetricSampleCollection> getMetrics(String serverName) {
        Objects.requireNonNull(serverName, "serverName must not be null");
        // An unknown server name makes get return null, and an empty list is
        // returned for it.
        final MetricSampleCollectionList list = sampleCollections.get(serverName);
        if (list == null) {
            return Collections.emptyList();
        }
        return list.getSampleCollections();
    }

    /**
     * @return read-only view of the sample collections keyed by server name.
     */
    public Map<String, MetricSampleCollectionList> samplesByServer() {
        return Collections.unmodifiableMap(sampleCollections);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MetricsResultImpl that = (MetricsResultImpl) o;
        return Objects.equals(sampleCollections, that.sampleCollections);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sampleCollections);
    }

    @Override
    public String toString() {
        return "MetricsResult[" +
            "sampleCollections=" + sampleCollections +
            ']';
    }
}
