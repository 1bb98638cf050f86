package com.pridelia.gateway.framework.exceptions;

/**
 * Thrown when the configuration of the application, or the details it declares, are not valid.
 */
public final class ApplicationConfigurationException extends GatewayFrameworkException {

    /**
     * Unchecked, via GatewayFrameworkException.
     */
    private static final long serialVersionUID = 3790260951426164127L;

    /**
     * Create a new application configuration exception.
     *
     * @param message the message associated with the exception
     */
    public ApplicationConfigurationException(String message) {
        // Use this form when the problem is found by a check rather than caught from another
        // failure.
        super(message);
    }

    /**
     * Create a new application configuration exception.
     *
     * @param message the message associated with the exception
     * @param cause the original cause of the exception
     */
    public ApplicationConfigurationException(String message, Throwable cause) {
        // Keeps the underlying failure as the cause, so its stack trace is reported together with
        // this one.
        super(message, cause);
    }
}
