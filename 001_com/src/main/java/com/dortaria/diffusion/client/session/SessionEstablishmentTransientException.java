package com.dortaria.diffusion.client.session;

/**
 * Exception indicating that a session could not be established because of a transient failure; a later attempt may succeed.
 */
public class SessionEstablishmentTransientException extends SessionEstablishmentException {

    /**
     * Fixed, so serialised instances stay compatible across class changes.
     */
    private static final long serialVersionUID = 21550472997952L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public SessionEstablishmentTransientException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param cause the cause
     */
    public SessionEstablishmentTransientException(Throwable cause) {
        // The message becomes cause.toString(), or null if the cause is null.
        super(cause);
    }
}
