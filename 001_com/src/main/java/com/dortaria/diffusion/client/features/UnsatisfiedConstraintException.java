package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * Exception indicating that a topic update failed because its update constraint was not satisfied.
 */
public final class UnsatisfiedConstraintException extends SessionException {

    /**
     * Fixed, so serialised instances stay readable across builds of this class.
     */
    private static final long serialVersionUID = 1252673823416L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public UnsatisfiedConstraintException(String message) {
        // The message is passed to SessionException unchanged.
        super(message);
    }
}
