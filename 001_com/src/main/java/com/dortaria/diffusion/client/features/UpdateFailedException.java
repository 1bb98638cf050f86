package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * Exception indicating that a topic update failed, possibly because the value is incompatible with the topic.
 */
public final class UpdateFailedException extends SessionException {

    /**
     * Keep this value fixed so that instances serialized by earlier builds still deserialize.
     */
    private static final long serialVersionUID = 4043371892368L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public UpdateFailedException(String message) {
        // The message is passed unchanged to the superclass.
        super(message);
    }
}
