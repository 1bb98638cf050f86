package com.dortaria.diffusion.client.session;

/**
 * Exception indicating that a session operation was refused for security reasons.
 */
public class SessionSecurityException extends SessionException {

    /**
     * Fixed, so serialised instances stay compatible across changes to the class.
     */
    private static final long serialVersionUID = 6499474654705L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public SessionSecurityException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the exception message
     * @param cause the cause
     */
    public SessionSecurityException(String message, Throwable cause) {
        // The cause is kept for getCause and does not change the message.
        super(message, cause);
    }
}
