/*
 * Holds a single metric sample: a name, parallel lists of label names and values, an optional
 * timestamp and a numeric value. The accessors hand out read-only views of the label lists and
 * wrap the timestamp in an Optional, while equals and hashCode cover all five fields.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.jcip.annotations.Immutable;

/**
 * Basic implementation of {@link Metrics.MetricSample}
 *
 */
@Immutable
public final class MetricSampleImpl implements Metrics.MetricSample {

    private final String name;
    private final List<String> labelNames;
    private final List<String> labelValues;
    /**
     * Null means the sample has no timestamp, and getTimestamp then returns an empty Optional.
     */
    private final Long timestamp;
    private final double value;

    /**
     * @param name sample metric name.
     * @param labelNames list of label names.
     * @param labelValues list of values for labels.
     * @param timestamp sample's collection time stamp.
     * @param value sampled value.
     */
    public MetricSampleImpl(
        String name,
        List<String> labelNames,
        List<String> labelValues,
        Long timestamp,
        double value) {

        this.name = name;
        // The label lists are kept by reference. The serialiser expects entry i of labelNames to
        // name entry i of labelValues, so both lists must be the same size.
        this.labelNames = labelNames;
        this.labelValues = labelValues;
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getLabelNames() {
        return Collections.unmodifiableList(labelNames);
    }

    @Override
    public List<String> getLabelValues() {
        return Collections.unmodifiableList(labelValues);
    }

    @Override
    public Optional<Long> getTimestamp() {
        return Optional.ofNullable(timestamp);
    }

    @Override
    public double getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MetricSampleImpl that = (MetricSampleImpl) o;
        // Double.compare treats NaN as equal to NaN and tells 0.0 and -0.0 apart. This matches how
        // the boxed Double used in hashCode hashes, so equal samples always hash alike.
        return Double.compare(that.value, value) == 0 &&
            name.equals(that.name) &&
            labelNames.equals(that.labelNames) &&
            labelValues.equals(that.labelValues) &&
            Objects.equals(timestamp, that.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, labelNames, labelValues, timestamp, value);
    }

    @Override
    public String toString() {
        return "MetricSample [" +
            "name='" + name + '\'' +
            ", labelNames=" + labelNames +
            ", labelValues=" + labelValues +
            ", timestamp=" + timestamp +
            ", value=" + value +
            ']';
    }
}
