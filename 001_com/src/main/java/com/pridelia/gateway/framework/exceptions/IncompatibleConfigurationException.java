package com.pridelia.gateway.framework.exceptions;

/**
 * Thrown if particular configuration for a service handler is not compatible with another similarly (but not
 * identically) configured handler already handling the service with a different or similar name.
 */
public final class IncompatibleConfigurationException extends GatewayFrameworkException {

    /**
     * Unchecked, via GatewayFrameworkException, and final. It has only a message form with no
     * cause.
     */
    private static final long serialVersionUID = 658187881304834069L;

    /**
     * Create a new incompatible configuration exception.
     * @param message the message associated with the exception.
     */
    public IncompatibleConfigurationException(String message) {
        super(message);
    }
}
