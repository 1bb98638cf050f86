/*
 * Holds one named metric, with its unit, its type and the list of samples taken for it, and gives
 * value-based equals, hashCode and toString over all four fields.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Basic implementation of {@link Metrics.MetricSampleCollection}
 *
 */
@Immutable
public final class MetricSampleCollectionImpl
    implements Metrics.MetricSampleCollection {

    private final String name;
    private final String unit;
    private final Metrics.MetricType type;
    /**
     * Stored as given, not copied, so changes made through the caller's reference to this list
     * show up in getSamples.
     */
    private final List<Metrics.MetricSample> samples;

    /**
     * @param name metric name.
     * @param unit measurement unit.
     * @param type metric type.
     * @param samples collection of samples.
     */
    public MetricSampleCollectionImpl(
        String name,
        String unit,
        Metrics.MetricType type,
        List<Metrics.MetricSample> samples) {

        this.name = name;
        this.unit = unit;
        this.type = type;
        this.samples = samples;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Metrics.MetricType getType() {
        return type;
    }

    @Override
    public String getUnit() {
        return unit;
    }

    @Override
    public List<Metrics.MetricSample> getSamples() {
        // A read-only view: callers cannot modify the samples through it, but it reflects the
        // underlying list.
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
        final MetricSampleCollectionImpl that = (MetricSampleCollectionImpl) o;
        // name is compared with equals, so it must be non-null; unit may be null on either side;
        // type is an enum, so an identity comparison is enough.
        return name.equals(that.name) &&
            Objects.equals(unit, that.unit) &&
            type == that.type &&
            samples.equals(that.samples);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the two consistent.
        return Objects.hash(name, unit, type, samples);
    }

    @Override
    public String toString() {
        return "MetricSampleCollection [" +
            "name='" + name + '\'' +
            ", unit='" + unit + '\'' +
            ", type=" + type +
            ", samples=" + samples +
            ']';
    }
}
