package com.pridelia.gateway.framework.exceptions;

/**
 * Indicates that the Diffusion session is not connected or that a non-connection related problem
 * was reported, such as the authorisation failing.
 */
public class DiffusionClientException extends GatewayFrameworkException {

    /**
     * Unchecked, because the base class extends RuntimeException, so callers need not declare it.
     */
    private static final long serialVersionUID = 2296747780480884175L;

    /**
     * Create a new {@link Diffusion} client exception with a message.
     *
     * @param message message regarding the exception cause.
     * @param cause exception cause
     */
    public DiffusionClientException(String message, Throwable cause) {
        // Keeps the cause so the underlying failure stays in the stack trace.
        super(message, cause);
    }

    /**
     * Create a new {@link Diffusion} client exception with a message.
     *
     * @param message message regarding the exception cause.
     */
    public DiffusionClientException(String message) {
        super(message);
    }

}
