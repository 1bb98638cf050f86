package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The errors reported by an operation; no errors means success.
 */
@Immutable
public final class ErrorReportList {

    /**
     * The list of no errors.
     */
    public static final ErrorReportList SUCCESS = new ErrorReportList(Collections.emptyList());

    private final List<ErrorReport> errors;

    /**
     * Constructor.
     *
     * @param errors the errors
     */
    public ErrorReportList(List<ErrorReport> errors) {
        // Empty input maps to the shared immutable empty list with no copy, and it then equals
        // SUCCESS by content. Non-empty input is copied, so the caller's later changes don't show.
        this.errors = errors.isEmpty() ?
            Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(errors));
    }

    /**
     * @return the errors, unmodifiable
     */
    public List<ErrorReport> getErrors() {
        return errors;
    }

    @Override
    public boolean equals(Object o) {
        // The class is final, so instanceof is as strict as a class comparison.
        return o instanceof ErrorReportList && errors.equals(((ErrorReportList) o).errors);
    }

    @Override
    public int hashCode() {
        return errors.hashCode();
    }

    @Override
    public String toString() {
        return "ErrorReportList " + errors;
    }
}
