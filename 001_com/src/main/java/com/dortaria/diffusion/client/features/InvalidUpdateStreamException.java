package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * Exception indicating that an update stream is no longer valid, so no
 * further updates can be made through it.
 */
public final class InvalidUpdateStreamException extends SessionException {

    /**
     * Fixed, so serialised instances stay compatible across builds of this class.
     */
    private static final long serialVersionUID = -2154739875026123645L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public InvalidUpdateStreamException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param cause the failure that made the stream invalid
     */
    public InvalidUpdateStreamException(Throwable cause) {
        // Use this form when the stream became invalid because of another failure, so that failure
        // is kept as the cause.
        super(cause);
    }
}
