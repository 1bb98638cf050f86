package com.dortaria.diffusion.statistics;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.jcip.annotations.Immutable;

/**
 * A snapshot of the metrics of the entities of a measured entity class: for each entity, the
 * value of each metric by name.
 */
@Immutable
public final class MeasuredEntityClassMetrics {

    private final String theMeasuredEntityClassName;
    private final Map<String, Map<String, Long>> theEntities;

    /**
     * Constructor.
     *
     * @param measuredEntityClassName the class name
     * @param entities the metric values of each entity, by entity name; copied
     */
    public MeasuredEntityClassMetrics(String measuredEntityClassName, Map<String, Map<String, Long>> entities) {
        theMeasuredEntityClassName =
            Objects.requireNonNull(measuredEntityClassName, "measuredEntityClassName is null");
        // Both levels are copied into TreeMaps and wrapped as unmodifiable. Later changes to the
        // caller's maps are not seen here, and iteration and toString run in entity-name order,
        // then metric-name order.
        final Map<String, Map<String, Long>> copy = new TreeMap<>();
        entities.forEach((entity, values) -> copy.put(entity, Collections.unmodifiableMap(new TreeMap<>(values))));
        theEntities = Collections.unmodifiableMap(copy);
    }

    /**
     * @return the class name
     */
    public String getMeasuredEntityClassName() {
        return theMeasuredEntityClassName;
    }

    /**
     * @return the metric values of each entity, by entity name
     */
    public Map<String, Map<String, Long>> getEntities() {
        return theEntities;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MeasuredEntityClassMetrics)) {
            return false;
        }
        final MeasuredEntityClassMetrics other = (MeasuredEntityClassMetrics) o;
        // The maps are compared by content, so snapshots built from different map types or
        // insertion orders are equal.
        return theMeasuredEntityClassName.equals(other.theMeasuredEntityClassName) &&
            theEntities.equals(other.theEntities);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theMeasuredEntityClassName, theEntities);
    }

    @Override
    public String toString() {
        return "MeasuredEntityClassMetrics[class=" + theMeasuredEntityClassName + ", entities=" + theEntities + ']';
    }
}
