package com.dortaria.diffusion.datatype;

/**
 * Thrown when bytes cannot be read as a value or delta of a {@link DataType}, or a value is not valid for its type.
 */
public class InvalidDataException extends RuntimeException {

    /**
     * Unchecked, so DeltaType methods can declare it without forcing callers to catch it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the description
     */
    public InvalidDataException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param cause the cause
     */
    public InvalidDataException(Throwable cause) {
        // With only a cause, the message becomes the cause's toString, or null if the cause is
        // null.
        super(cause);
    }

    /**
     * Constructor.
     *
     * @param message the description
     * @param cause the cause
     */
    public InvalidDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
