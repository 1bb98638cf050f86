package com.dortaria.diffusion.io.bytebuffer.serialisation;

import java.io.IOException;

/**
 * Thrown if bytes cannot be deserialised.
 */
public class DeserialisationException extends IOException {

    /**
     * Fixed so serialised instances stay readable across builds.
     */
    private static final long serialVersionUID = 4306574312573914263L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public DeserialisationException(String message) {
        // Being an IOException, this passes through read methods unwrapped.
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public DeserialisationException(String message, Throwable cause) {
        super(message, cause);
    }
}
