package com.dortaria.diffusion.message;

import java.io.IOException;

/**
 * A message could not be parsed.
 */
public final class ParseMessageException extends IOException {

    /**
     * An IOException, so read paths that catch IOException also catch parse failures.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the description
     */
    public ParseMessageException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the description
     * @param cause the cause
     */
    public ParseMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
