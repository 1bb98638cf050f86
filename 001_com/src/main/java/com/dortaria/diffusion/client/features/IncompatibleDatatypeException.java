package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * Exception indicating that a value could not be read or written as the data type required.
 */
public final class IncompatibleDatatypeException extends SessionException {

    /**
     * Fixed, so serialised instances stay compatible while the serialised form is unchanged.
     */
    private static final long serialVersionUID = 19449078462740L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public IncompatibleDatatypeException(String message) {
        super(message);
    }
}
