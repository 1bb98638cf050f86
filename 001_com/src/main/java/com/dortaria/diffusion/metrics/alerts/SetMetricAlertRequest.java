/*
 * Carries the name and specification of a metric alert to add or replace. Both values are checked
 * for null when the request is built, and equality, hashing and the text form all use just those
 * two fields, so two requests with the same pair are interchangeable as set members or map keys.
 */
package com.dortaria.diffusion.metrics.alerts;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to add or replace a metric alert.
 */
@Immutable
public final class SetMetricAlertRequest {

    private final String name;
    private final String specification;

    /**
     * Constructor.
     *
     * @param name alert name
     * @param specification alert specification
     */
    public SetMetricAlertRequest(String name, String specification) {
        // A null value throws NullPointerException with a message naming the field, so the getters
        // and equals never see null.
        this.name = Objects.requireNonNull(name, "name is null");
        this.specification = Objects.requireNonNull(specification, "specification is null");
    }

    /**
     * @return the alert name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the alert specification
     */
    public String getSpecification() {
        return specification;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SetMetricAlertRequest that = (SetMetricAlertRequest) o;
        return Objects.equals(name, that.name)
            && Objects.equals(specification, that.specification);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal requests hash alike.
        return Objects.hash(name, specification);
    }

    @Override
    public String toString() {
        return "SetMetricAlertRequest[" +
            "name=" + name +
            ", specification=" + specification +
            ']';
    }
}
