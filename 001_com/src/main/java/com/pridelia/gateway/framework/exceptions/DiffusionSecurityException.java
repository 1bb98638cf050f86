package com.pridelia.gateway.framework.exceptions;

/**
 * An exception in transmission to a Diffusion server due to security concerns.
 */
public final class DiffusionSecurityException extends DiffusionClientException {

    /**
     * Subclass of the client exception, so handlers that catch DiffusionClientException also catch
     * security failures.
     */
    private static final long serialVersionUID = 7017701211763891554L;

    /**
     * Create a new {@link Diffusion} security exception with a message.
     *
     * @param message message regarding the exception cause.
     * @param cause exception cause
     */
    public DiffusionSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
