package com.pridelia.gateway.framework.exceptions;

/**
 * Thrown when the application or the framework cannot be initialized or started.
 */
public final class ApplicationInitializationException extends GatewayFrameworkException {

    /**
     * Unchecked, via GatewayFrameworkException.
     */
    private static final long serialVersionUID = -5316370432937316405L;

    /**
     * Create a new application initialization exception.
     *
     * @param message the message associated with the exception
     */
    public ApplicationInitializationException(String message) {
        // Use this form when startup is refused by a check rather than by a caught failure.
        super(message);
    }

    /**
     * Create a new application initialization exception.
     *
     * @param message the message associated with the exception
     * @param cause the original cause of the exception
     */
    public ApplicationInitializationException(String message, Throwable cause) {
        // Keeps the underlying failure as the cause, so its stack trace is reported together with
        // this one.
        super(message, cause);
    }
}
