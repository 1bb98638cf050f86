package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

/**
 * Exception indicating that a session filter or metric expression was rejected by the server.
 */
public final class InvalidFilterException extends ErrorReportsException {

    /**
     * Fixed, so serialised instances stay readable; the reports are held by ErrorReportsException.
     */
    private static final long serialVersionUID = 28886960821191L;

    /**
     * Constructor.
     *
     * @param message the exception message
     * @param reports the error reports
     */
    public InvalidFilterException(String message, List<ErrorReport> reports) {
        // The reports carry the server's reasons for rejecting the filter or expression.
        super(message, reports);
    }
}
