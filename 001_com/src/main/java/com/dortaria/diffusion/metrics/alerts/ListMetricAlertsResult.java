/*
 * Immutable holder for a list of metric alerts. The list is copied in the constructor, so later
 * changes to the caller's collection do not show, and getAlerts hands out a read-only view.
 * Equality, the hash and the string form all come from the list alone, so two results with the
 * same alerts in the same order are equal.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.client.features.control.InternalMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ListMetricAlertsResult {
    private final List<InternalMetrics.MetricAlert> alerts;

    public ListMetricAlertsResult(Collection<? extends InternalMetrics.MetricAlert> alerts) {
        // A null collection makes the ArrayList constructor throw NullPointerException.
        this.alerts = new ArrayList<>(alerts);
    }

    public List<InternalMetrics.MetricAlert> getAlerts() {
        // Writing through the returned view throws UnsupportedOperationException.
        return Collections.unmodifiableList(alerts);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ListMetricAlertsResult that = (ListMetricAlertsResult) o;
        return Objects.equals(alerts, that.alerts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alerts);
    }

    @Override
    public String toString() {
        return "ListMetricAlertsResult[" +
            "alerts=" + alerts +
            ']';
    }
}
