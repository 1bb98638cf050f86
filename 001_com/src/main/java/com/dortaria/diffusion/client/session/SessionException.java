package com.dortaria.diffusion.client.session;

/**
 * The base class of the unchecked exceptions that session operations throw
 * or report.
 */
public class SessionException extends RuntimeException {

    /**
     * Fixed, so serialised instances of the base type stay compatible.
     */
    private static final long serialVersionUID = -5637462931265849227L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public SessionException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the exception message
     * @param cause the cause
     */
    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param cause the cause
     */
    public SessionException(Throwable cause) {
        // The message becomes cause.toString(), or null if the cause is null, as RuntimeException
        // does.
        super(cause);
    }
}
