package com.dortaria.diffusion.client.session;

/**
 * Exception indicating that a session could not be established.
 */
public class SessionEstablishmentException extends SessionException {

    /**
     * Fixed, so serialised instances stay compatible across changes to the class.
     */
    private static final long serialVersionUID = 34089622619961L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public SessionEstablishmentException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the exception message
     * @param cause the cause
     */
    public SessionEstablishmentException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param cause the cause
     */
    public SessionEstablishmentException(Throwable cause) {
        // The message becomes cause.toString(), or null if the cause is null.
        super(cause);
    }
}
