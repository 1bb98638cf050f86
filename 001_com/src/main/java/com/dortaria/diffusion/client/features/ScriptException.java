package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

/**
 * Exception indicating that a script or specification was rejected by the server.
 */
public final class ScriptException extends ErrorReportsException {

    /**
     * Fixed, so serialised instances stay readable; the reports are held by ErrorReportsException.
     */
    private static final long serialVersionUID = 27242162538343L;

    /**
     * Constructor.
     *
     * @param message the exception message
     * @param reports the error reports
     */
    public ScriptException(String message, List<ErrorReport> reports) {
        // The reports carry the server's reasons for rejecting the script.
        super(message, reports);
    }
}
