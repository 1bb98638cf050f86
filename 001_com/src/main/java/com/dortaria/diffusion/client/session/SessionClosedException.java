package com.dortaria.diffusion.client.session;

/**
 * Exception indicating that an operation failed because the session is closed.
 */
public final class SessionClosedException extends SessionException {

    /**
     * Fixed, so serialised instances stay compatible across changes to the class.
     */
    private static final long serialVersionUID = 31993290844330L;

    /**
     * Constructor.
     */
    public SessionClosedException() {
        // Used when there is no more detail to give.
        super("The session is closed");
    }

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public SessionClosedException(String message) {
        super(message);
    }
}
