/*
 * Value object for one alert: a name, a specification and a principal, all fixed at construction.
 * Equality compares all three with Objects.equals, so null fields compare equal to null, and the
 * hash is built from the same three fields, which keeps it consistent with equals.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.client.features.control.InternalMetrics;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of
 * {@link com.dortaria.diffusion.client.features.control.InternalMetrics.MetricAlert MetricAlert}.
 */
@Immutable
public final class MetricAlertImpl implements InternalMetrics.MetricAlert {
    private final String name;
    private final String specification;
    private final String principal;

    /**
     * No null checks are made; a null field is stored as-is and printed as "null".
     */
    public MetricAlertImpl(String name, String specification, String
        principal) {
        this.name = name;
        this.specification = specification;
        this.principal = principal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSpecification() {
        return specification;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MetricAlertImpl that = (MetricAlertImpl) o;
        // Uses the same three fields as hashCode, so equal objects always hash alike.
        return Objects.equals(name, that.name) && Objects.equals(specification, that.specification) && Objects.equals
            (principal, that.principal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, specification, principal);
    }

    @Override
    public String toString() {
        // For example, MetricAlert[name='a', specification='s', principal='p'].
        return "MetricAlert[" +
            "name='" + name + '\'' +
            ", specification='" + specification + '\'' +
            ", principal='" + principal + '\'' +
            ']';
    }
}
