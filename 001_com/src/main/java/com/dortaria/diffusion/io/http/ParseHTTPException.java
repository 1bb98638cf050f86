package com.dortaria.diffusion.io.http;

import java.io.IOException;

/**
 * An HTTP message could not be parsed.
 */
public final class ParseHTTPException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the description
     */
    public ParseHTTPException(String message) {
        // An IOException, so parse failures travel with ordinary read errors.
        super(message);
    }
}
