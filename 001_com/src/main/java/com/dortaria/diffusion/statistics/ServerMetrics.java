package com.dortaria.diffusion.statistics;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.jcip.annotations.Immutable;

/**
 * A snapshot of the metrics of a server: the value of each metric, by name.
 */
@Immutable
public final class ServerMetrics {

    private final Map<String, Long> theValues;

    /**
     * Constructor.
     *
     * @param values the metric values by name; copied
     */
    public ServerMetrics(Map<String, Long> values) {
        // The values are copied, so later changes to the caller's map are not seen, and getValues
        // iterates in name order.
        theValues = Collections.unmodifiableMap(new TreeMap<>(values));
    }

    /**
     * @return the metric values by name, sorted by name
     */
    public Map<String, Long> getValues() {
        return theValues;
    }

    /**
     * @param name the metric name
     * @return the value of the metric, or null if there is no such metric
     */
    public Long getValue(String name) {
        return theValues.get(name);
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the metric values.
        return this == o || o instanceof ServerMetrics && theValues.equals(((ServerMetrics) o).theValues);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(theValues);
    }

    @Override
    public String toString() {
        return "ServerMetrics" + theValues;
    }
}
