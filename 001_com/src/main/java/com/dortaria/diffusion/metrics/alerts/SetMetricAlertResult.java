/*
 * Immutable result of setting a metric alert, holding a copied list of error reports. Success
 * means the list is empty, and equality, the hash and the string form depend only on the errors.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class SetMetricAlertResult {
    private final List<ErrorReport> errors;

    public SetMetricAlertResult(List<ErrorReport> errors) {
        // Copied, so later changes to the caller's list do not show.
        this.errors = new ArrayList<>(errors);
    }

    public boolean isSuccess() {
        // An empty list gives true; any single error gives false.
        return errors.isEmpty();
    }

    public List<ErrorReport> getErrors() {
        // Read-only view; writing through it throws UnsupportedOperationException.
        return Collections.unmodifiableList(errors);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SetMetricAlertResult that = (SetMetricAlertResult) o;
        return Objects.equals(errors, that.errors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(errors);
    }

    @Override
    public String toString() {
        return "SetMetricAlertResult[" +
            "errors=" + errors +
            ']';
    }
}
