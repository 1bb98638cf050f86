/*
 * Wraps a list of metric sample collections, exposes it read-only, and gives value equality based
 * on the list contents alone.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A list of {@link Metrics.MetricSampleCollection} objects.
 *
 */
@Immutable
public final class MetricSampleCollectionList {

    /**
     * Kept by reference as passed to the constructor; it must not be null for equals or
     * getSampleCollections to work.
     */
    private final List<Metrics.MetricSampleCollection> samples;

    /** Wrap samples into a MetricSampleCollectionList */
    public MetricSampleCollectionList(
        List<Metrics.MetricSampleCollection> samples) {
        this.samples = samples;
    }

    /**
     * @return list of samples.
     */
    public List<Metrics.MetricSampleCollection> getSampleCollections() {
        // Returns a view over the stored list, so later changes made to that list by its owner are
        // visible.
        return Collections.unmodifiableList(samples);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MetricSampleCollectionList that =
            (MetricSampleCollectionList) o;
        // Two wrappers are equal when their collections are equal element by element, in order.
        return samples.equals(that.samples);
    }

    @Override
    public int hashCode() {
        return Objects.hash(samples);
    }

    @Override
    public String toString() {
        return "MetricSampleCollectionList [" +
            "samples=" + samples +
            ']';
    }
}
