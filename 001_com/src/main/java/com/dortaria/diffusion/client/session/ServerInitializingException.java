package com.dortaria.diffusion.client.session;

/**
 * Exception indicating that a session could not be established because the server is still starting.
 */
public final class ServerInitializingException extends SessionEstablishmentTransientException {

    /**
     * Fixed, so serialised instances stay readable across changes to the class.
     */
    private static final long serialVersionUID = 16575039453650L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public ServerInitializingException(String message) {
        // Transient, so a later attempt may succeed once the server has started.
        super(message);
    }
}
