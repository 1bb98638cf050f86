package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * Exception indicating that a topic update failed because the topic is in a state that prohibits it.
 */
public final class IncompatibleTopicStateException extends SessionException {

    /**
     * Fixed, so serialised instances stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 14772933740583L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public IncompatibleTopicStateException(String message) {
        // The message is passed to SessionException unchanged.
        super(message);
    }
}
