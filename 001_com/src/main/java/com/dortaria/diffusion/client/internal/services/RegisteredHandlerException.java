package com.dortaria.diffusion.client.internal.services;

/**
 * A registered handler threw an exception; its registration is closed.
 */
public final class RegisteredHandlerException extends RuntimeException {

    private static final long serialVersionUID = -1823432640426412338L;

    /**
     * Constructor.
     *
     * @param cause the exception thrown by the handler
     */
    public RegisteredHandlerException(Throwable cause) {
        // The message includes cause.toString(), so the handler's exception type and message
        // appear even where only the top-level message is logged.
        super("Registered handler failed: " + cause, cause);
    }
}
