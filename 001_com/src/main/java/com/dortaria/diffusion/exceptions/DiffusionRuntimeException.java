package com.dortaria.diffusion.exceptions;

/**
 * Base class of unchecked exceptions.
 */
public class DiffusionRuntimeException extends RuntimeException {

    /**
     * A fixed version id keeps serialised instances of this class and its subclasses compatible.
     */
    private static final long serialVersionUID = 3463637398498245374L;

    /**
     * Constructor.
     */
    public DiffusionRuntimeException() {
        super();
    }

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public DiffusionRuntimeException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param cause the cause
     */
    public DiffusionRuntimeException(Throwable cause) {
        // With only a cause, RuntimeException takes the message from the cause's toString.
        super(cause);
    }

    /**
     * Constructor.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public DiffusionRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
