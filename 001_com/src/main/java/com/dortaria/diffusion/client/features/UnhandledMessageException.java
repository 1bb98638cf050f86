package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * Exception indicating that a message was not handled by the recipient.
 */
public final class UnhandledMessageException extends SessionException {

    /**
     * Fixed, so serialised instances stay readable across builds.
     */
    private static final long serialVersionUID = 4932502273662L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public UnhandledMessageException(String message) {
        // The message is passed to SessionException unchanged.
        super(message);
    }
}
