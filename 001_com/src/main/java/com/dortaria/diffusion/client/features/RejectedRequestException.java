package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * Exception indicating that a request was rejected by the session that received it.
 */
public final class RejectedRequestException extends SessionException {

    /**
     * Fixed, so serialised instances stay readable across builds.
     */
    private static final long serialVersionUID = 28507716048242L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public RejectedRequestException(String message) {
        // The message is passed to SessionException unchanged.
        super(message);
    }
}
