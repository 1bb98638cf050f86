package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * Exception indicating that a recoverable update stream could not recover within its retry strategy.
 */
public final class UpdateStreamRetryLimitException extends SessionException {

    /**
     * Keep this value fixed so that instances serialized by earlier builds still deserialize.
     */
    private static final long serialVersionUID = 20126921852454L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public UpdateStreamRetryLimitException(String message) {
        // The message is passed unchanged to the superclass.
        super(message);
    }
}
