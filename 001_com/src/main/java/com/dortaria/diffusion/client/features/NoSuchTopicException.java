package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * Exception indicating that an operation failed because no topic exists at the path.
 */
public final class NoSuchTopicException extends SessionException {

    /**
     * Fixed, so serialised instances stay readable across builds.
     */
    private static final long serialVersionUID = 5925011531604L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public NoSuchTopicException(String message) {
        // The message is passed to SessionException unchanged.
        super(message);
    }
}
