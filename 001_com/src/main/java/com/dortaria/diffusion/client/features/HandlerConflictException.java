package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * Exception indicating that a handler could not be registered because one conflicting with it is already registered.
 */
public final class HandlerConflictException extends SessionException {

    /**
     * Fixed, so serialised instances stay readable across builds of this class.
     */
    private static final long serialVersionUID = 21414594485863L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public HandlerConflictException(String message) {
        // The message is passed to SessionException unchanged.
        super(message);
    }
}
