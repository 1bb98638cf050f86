package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * Exception indicating that an operation failed because the session addressed does not exist.
 */
public final class NoSuchSessionException extends SessionException {

    /**
     * Fixed, so serialised instances stay readable across builds.
     */
    private static final long serialVersionUID = 28890224931346L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public NoSuchSessionException(String message) {
        // The message is passed to SessionException unchanged.
        super(message);
    }
}
