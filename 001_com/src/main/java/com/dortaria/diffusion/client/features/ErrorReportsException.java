package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;

/**
 * Exception carrying the error reports with which the server rejected a
 * request.
 */
public class ErrorReportsException extends SessionException {

    private static final long serialVersionUID = 3416498250131520376L;

    /**
     * Unmodifiable copy of the reports; a list of a serialisable type.
     */
    private final List<ErrorReport> reports;

    /**
     * Constructor.
     *
     * @param message the exception message
     * @param reports the error reports
     */
    public ErrorReportsException(String message, List<ErrorReport> reports) {
        // The message ends with the reports' toString, for example "Rejected: [r1, r2]".
        super(message + ": " + reports);
        // unmodifiableList throws NullPointerException on null, so reports must not be null. It
        // wraps the caller's list, so later changes to that list show through.
        this.reports = Collections.unmodifiableList(reports);
    }

    /**
     * @return the error reports
     */
    public final List<ErrorReport> getErrorReports() {
        // final, so subclasses cannot change which reports are returned.
        return reports;
    }
}
