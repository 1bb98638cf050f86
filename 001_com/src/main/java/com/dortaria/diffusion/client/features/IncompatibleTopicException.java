package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * Exception indicating that an operation failed because the topic is of a type incompatible with it.
 */
public final class IncompatibleTopicException extends SessionException {

    /**
     * Fixed so that serialised instances stay readable; change it only if the serialised form
     * changes.
     */
    private static final long serialVersionUID = 27860988625653L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public IncompatibleTopicException(String message) {
        super(message);
    }
}
